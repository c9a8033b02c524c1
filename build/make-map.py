#!/usr/bin/env python3
"""Writes the small mapsforge binary map files (format version 3) the app and its tests use, from
the data defined below, and zips the render themes of build/renderthemes.

Run from anywhere: python3 build/make-map.py
Writes src/main/assets/world.map, src/main/assets/land_polygons/land_polygons.map,
src/main/assets/renderthemes.zip, src/test/resources/maps/n52e013.map and n52e010.map.
"""
import math
import os
import struct
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATE = 1622505600000  # 2021-06-01, fixed so the files are the same on every run


def vbe_u(n):
    out = bytearray()
    while n >= 0x80:
        out.append(0x80 | (n & 0x7f))
        n >>= 7
    out.append(n)
    return bytes(out)


def vbe_s(n):
    # the magnitude in groups of 7 bits, the last byte holds 6 bits and the sign (0x40)
    m, out = abs(n), bytearray()
    while m >= 0x40:
        out.append(0x80 | (m & 0x7f))
        m >>= 7
    out.append(m | (0x40 if n < 0 else 0))
    return bytes(out)


def text(s):
    b = s.encode("utf-8")
    return vbe_u(len(b)) + b


def micro(deg):
    return int(round(deg * 1000000))


# tile maths as mapsforge's MercatorProjection does it (tile size 256)
def tile_x(lon, z):
    return int(min(max((lon + 180) / 360 * 2 ** z, 0), 2 ** z - 1))


def tile_y(lat, z):
    s = math.sin(math.radians(lat))
    y = min(max(0.0, (0.5 - math.log((1 + s) / (1 - s)) / (4 * math.pi)) * 2 ** z), 2 ** z)
    return int(min(max(y, 0), 2 ** z - 1))


def tile_lat(y, z):
    return 90 - 360 * math.atan(math.exp(-(0.5 - y / 2 ** z) * 2 * math.pi)) / math.pi


def tile_lon(x, z):
    return x / 2 ** z * 360 - 180


def clip(ring, south, west, north, east):
    """Sutherland-Hodgman: the polygon ring [(lat, lon), ...] cut to a lat/lon rectangle."""
    edges = [(0, south, True), (0, north, False), (1, west, True), (1, east, False)]
    for axis, limit, low in edges:
        inside = (lambda p: p[axis] >= limit) if low else (lambda p: p[axis] <= limit)
        out = []
        for i, p in enumerate(ring):
            q = ring[i - 1]
            if inside(p) != inside(q):
                t = (limit - q[axis]) / (p[axis] - q[axis])
                cut = [q[0] + t * (p[0] - q[0]), q[1] + t * (p[1] - q[1])]
                cut[axis] = limit
                out.append(tuple(cut))
            if inside(p):
                out.append(p)
        ring = out
        if not ring:
            break
    return ring


def way_bytes(tags, name, nodes, tag_ids, lat0, lon0):
    body = b"\xff\xff"  # sub tile bitmap: the way is in every sub tile
    body += bytes([(5 << 4) | len(tags)]) + b"".join(vbe_u(tag_ids[t]) for t in tags)
    body += bytes([0x80 if name else 0]) + (text(name) if name else b"")
    pts = [(micro(lat), micro(lon)) for lat, lon in nodes]
    body += vbe_u(1) + vbe_u(len(pts)) + vbe_s(pts[0][0] - micro(lat0)) + vbe_s(pts[0][1] - micro(lon0))
    for (a, b), (c, d) in zip(pts, pts[1:]):
        body += vbe_s(c - a) + vbe_s(d - b)
    return vbe_u(len(body)) + body


def poi_bytes(tags, name, lat, lon, tag_ids, lat0, lon0):
    out = vbe_s(micro(lat) - micro(lat0)) + vbe_s(micro(lon) - micro(lon0))
    out += bytes([(5 << 4) | len(tags)]) + b"".join(vbe_u(tag_ids[t]) for t in tags)
    return out + bytes([0x80 if name else 0]) + (text(name) if name else b"")


def sub_file(z, zmin, zmax, bbox, areas, lines, pois, poi_ids, way_ids):
    south, west, north, east = bbox
    left, right, top, bottom = tile_x(west, z), tile_x(east, z), tile_y(north, z), tile_y(south, z)
    tiles = []
    for y in range(top, bottom + 1):
        for x in range(left, right + 1):
            n, s, w, e = tile_lat(y, z), tile_lat(y + 1, z), tile_lon(x, z), tile_lon(x + 1, z)
            p = [poi_bytes(t, nm, la, lo, poi_ids, n, w) for t, nm, la, lo in pois
                 if tile_x(lo, z) == x and tile_y(la, z) == y]
            ways = []
            for t, nm, ring in areas:
                cut = clip(ring, s, w, n, e)
                if len(cut) >= 3:
                    ways.append(way_bytes(t, nm, cut + cut[:1], way_ids, n, w))
            for t, nm, nodes in lines:
                lats, lons = [q[0] for q in nodes], [q[1] for q in nodes]
                if min(lats) <= n and max(lats) >= s and min(lons) <= e and max(lons) >= w:
                    ways.append(way_bytes(t, nm, nodes, way_ids, n, w))
            if not p and not ways:
                tiles.append(b"")
                continue
            # zoom table: every object shows from the interval's first zoom level on
            table = vbe_u(len(p)) + vbe_u(len(ways)) + b"\x00\x00" * (zmax - zmin)
            poi_data = b"".join(p)
            tiles.append(table + vbe_u(len(poi_data)) + poi_data + b"".join(ways))
    index, offset = b"", 5 * len(tiles)
    for t in tiles:
        index += offset.to_bytes(5, "big")
        offset += len(t)
    return index + b"".join(tiles)


def write_map(path, bbox, start, start_zoom, intervals, areas=(), lines=(), pois=()):
    """bbox (south, west, north, east); intervals [(base, min, max)]; areas and lines
    [(tags, name, [(lat, lon), ...])], area rings unclosed; pois [(tags, name, lat, lon)]."""
    poi_tags = list(dict.fromkeys(t for p in pois for t in p[0]))
    way_tags = list(dict.fromkeys(t for w in list(areas) + list(lines) for t in w[0]))
    poi_ids = {t: i for i, t in enumerate(poi_tags)}
    way_ids = {t: i for i, t in enumerate(way_tags)}
    subs = [sub_file(z, a, b, bbox, areas, lines, pois, poi_ids, way_ids) for z, a, b in intervals]

    def header(file_size, starts):
        h = struct.pack(">iqq4ih", 3, file_size, DATE, *[micro(v) for v in bbox], 256)
        h += text("Mercator") + bytes([0x40 | 0x20 | 0x04])
        h += struct.pack(">ii", micro(start[0]), micro(start[1])) + bytes([start_zoom])
        h += text("make-map.py")
        h += struct.pack(">h", len(poi_tags)) + b"".join(text(t) for t in poi_tags)
        h += struct.pack(">h", len(way_tags)) + b"".join(text(t) for t in way_tags)
        h += bytes([len(intervals)])
        for (z, a, b), st, sub in zip(intervals, starts, subs):
            h += bytes([z, a, b]) + struct.pack(">qq", st, len(sub))
        return b"mapsforge binary OSM" + struct.pack(">i", len(h)) + h

    size = len(header(0, [0] * len(subs)))
    starts = []
    for sub in subs:
        starts.append(size)
        size += len(sub)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(header(size, starts) + b"".join(subs))


def rect(south, west, north, east):
    return [(south, west), (north, west), (north, east), (south, east)]


WORLD = (-85.0511, -180, 85.0511, 180)
SEA = (["natural=sea"], None, rect(*WORLD))
CONTINENTS = [(["natural=nosea"], None, ring) for ring in [
    # Europe and Asia
    [(36, -9), (43, -9), (48, -4), (51, 2), (54, 8), (57, 8), (59, 5), (63, 5), (70, 20), (69, 40),
     (72, 60), (77, 105), (72, 140), (66, 179), (60, 163), (52, 157), (40, 142), (35, 140), (30, 122),
     (22, 114), (10, 106), (1, 104), (8, 98), (16, 97), (22, 90), (8, 77), (20, 73), (25, 62),
     (25, 57), (12, 44), (30, 33), (36, 28), (38, 24), (40, 19), (45, 13), (38, 16), (44, 8),
     (43, 3), (36, -5)],
    # Africa
    [(37, -6), (37, 10), (31, 20), (31, 32), (12, 44), (11, 51), (-2, 42), (-15, 41), (-26, 33),
     (-35, 20), (-29, 16), (-17, 12), (-5, 12), (4, 9), (5, -5), (4, -9), (15, -17), (28, -13)],
    # North America
    [(70, -165), (71, -130), (70, -100), (74, -85), (62, -62), (47, -53), (44, -66), (35, -76),
     (25, -80), (30, -84), (29, -95), (19, -96), (21, -87), (15, -83), (9, -77), (8, -80),
     (16, -95), (23, -106), (32, -117), (40, -124), (48, -125), (59, -139), (57, -158), (66, -168)],
    # South America
    [(12, -72), (10, -62), (5, -52), (-5, -35), (-23, -41), (-35, -56), (-40, -62), (-55, -68),
     (-52, -75), (-40, -73), (-18, -71), (-5, -81), (1, -80), (8, -78)],
    # Australia
    [(-11, 142), (-17, 146), (-28, 153), (-37, 150), (-39, 146), (-32, 133), (-35, 118), (-22, 114),
     (-14, 127), (-12, 136)],
    # Antarctica
    [(-85.0511, -180), (-70, -180), (-65, -60), (-70, 0), (-66, 100), (-70, 180), (-85.0511, 180)],
]]
LAKES = [
    (["natural=water"], "Caspian Sea", [(47, 50), (45, 53), (40, 53), (37, 54), (37, 50), (42, 48)]),
    (["natural=water"], "Lake Victoria", [(0, 32), (0, 34), (-3, 34), (-3, 32)]),
    (["natural=water"], "Great Lakes", [(48, -92), (47, -84), (45, -80), (42, -83), (42, -88), (46, -88)]),
]
CAPITALS = [(["place=city"], name, lat, lon) for name, lat, lon in [
    ("Berlin", 52.52, 13.405), ("Paris", 48.857, 2.352), ("Moskau", 55.756, 37.617),
    ("Peking", 39.904, 116.407), ("Kairo", 30.044, 31.236), ("Washington", 38.895, -77.036),
    ("Brasília", -15.794, -47.882), ("Canberra", -35.281, 149.13)]]
INTERVALS_WORLD = [(1, 0, 2), (3, 3, 21)]
INTERVALS_TILE = [(5, 0, 7), (10, 8, 11), (12, 12, 21)]

# n52e013: the streets of the test graph (src/test/resources/graph/n52e013.osm) and some around
N52E013 = dict(
    areas=[(["natural=water"], "Müggelsee", [(52.45, 13.62), (52.45, 13.67), (52.43, 13.68), (52.42, 13.64)]),
           (["landuse=forest"], "Grunewald", rect(52.46, 13.21, 52.50, 13.27))],
    lines=[(["highway=residential"], "Südstraße", [(52.50, 13.40), (52.50, 13.41), (52.50, 13.42)]),
           (["highway=residential"], "Nordstraße", [(52.51, 13.40), (52.51, 13.41), (52.51, 13.42)]),
           (["highway=residential"], "Westweg", [(52.50, 13.40), (52.51, 13.40)]),
           (["highway=residential"], "Ostweg", [(52.50, 13.42), (52.51, 13.42)]),
           (["highway=primary"], "Landstraße", [(52.30, 13.05), (52.42, 13.25), (52.50, 13.40), (52.60, 13.70)]),
           (["waterway=river"], "Spree", [(52.43, 13.70), (52.46, 13.55), (52.49, 13.46), (52.52, 13.38),
                                          (52.53, 13.25)])],
    pois=[(["place=city"], "Berlin", 52.52, 13.405), (["place=town"], "Potsdam", 52.40, 13.06),
          (["place=village"], "Ahrensfelde", 52.58, 13.58)])

# n52e010: around Peine, the map's default position
N52E010 = dict(
    areas=[(["natural=water"], "Teich", [(52.33, 10.25), (52.33, 10.27), (52.32, 10.27), (52.32, 10.25)]),
           (["landuse=forest"], "Wald", rect(52.36, 10.30, 52.40, 10.38))],
    lines=[(["highway=primary"], "Bundesstraße", [(52.30, 10.00), (52.32, 10.23), (52.27, 10.52), (52.25, 11.00)]),
           (["highway=residential"], "Marktstraße", [(52.315, 10.22), (52.325, 10.24)]),
           (["highway=residential"], "Bahnhofstraße", [(52.325, 10.22), (52.315, 10.24)]),
           (["waterway=river"], "Fuhse", [(52.10, 10.30), (52.25, 10.25), (52.33, 10.22), (52.50, 10.10)])],
    pois=[(["place=town"], "Peine", 52.32, 10.23), (["place=city"], "Braunschweig", 52.27, 10.52),
          (["place=village"], "Edemissen", 52.39, 10.26)])


def zip_themes(path):
    folder = os.path.join(BASE, "build", "renderthemes")
    with zipfile.ZipFile(path, "w", zipfile.ZIP_DEFLATED) as z:
        for root, _, files in sorted(os.walk(folder)):
            for f in sorted(files):
                name = os.path.relpath(os.path.join(root, f), folder)
                info = zipfile.ZipInfo(name, (2021, 6, 1, 0, 0, 0))
                info.compress_type = zipfile.ZIP_DEFLATED
                z.writestr(info, open(os.path.join(root, f), "rb").read())


if __name__ == "__main__":
    assets = os.path.join(BASE, "src", "main", "assets")
    maps = os.path.join(BASE, "src", "test", "resources", "maps")
    write_map(os.path.join(assets, "world.map"), WORLD, (52.3, 10.3), 4, INTERVALS_WORLD,
              [SEA] + CONTINENTS + LAKES, (), CAPITALS)
    write_map(os.path.join(assets, "land_polygons", "land_polygons.map"), WORLD, (52.3, 10.3), 4,
              INTERVALS_WORLD, [SEA] + CONTINENTS)
    write_map(os.path.join(maps, "n52e013.map"), (52, 13, 53, 14), (52.505, 13.41), 14, INTERVALS_TILE,
              **N52E013)
    write_map(os.path.join(maps, "n52e010.map"), (52, 10, 53, 11), (52.32, 10.23), 14, INTERVALS_TILE,
              **N52E010)
    zip_themes(os.path.join(assets, "renderthemes.zip"))
