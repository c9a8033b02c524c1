// Stand-in for the Firebase Storage SDK, which no registry here serves. It works on a local folder:
// a reference is a path below the storage root folder (see FirebaseStorage), a file is an item and
// a sub-folder a prefix.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StorageReference {

    /** Path below the root, without leading or trailing '/'; "" for the root. */
    private final String mPath;

    /** Downloads started by getFile; ended ones are dropped when the list is asked for. */
    private static final List<FileDownloadTask> sDownloads = new CopyOnWriteArrayList<>();

    StorageReference(String path) {
        mPath = path;
    }

    public StorageReference child(String pathString) {
        String child = trimSlashes(pathString);
        if (child.isEmpty()) {
            return this;
        }
        return new StorageReference(mPath.isEmpty() ? child : mPath + "/" + child);
    }

    /** The last part of the path; "" for the root. */
    public String getName() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    /**
     * Copies the file at this path to destinationFile on a background thread. Progress, success,
     * failure and cancel are reported on the main looper.
     */
    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask(this, getLocalFile(), destinationFile);
        sDownloads.add(task);
        task.start();
        return task;
    }

    /** The downloads at this path or below it that have not ended yet (all of them for the root). */
    public List<FileDownloadTask> getActiveDownloadTasks() {
        sDownloads.removeIf(FileDownloadTask::isComplete);
        List<FileDownloadTask> active = new ArrayList<>();
        for (FileDownloadTask task : sDownloads) {
            String path = task.getStorage().mPath;
            if (mPath.isEmpty() || path.equals(mPath) || path.startsWith(mPath + "/")) {
                active.add(task);
            }
        }
        return active;
    }

    /** Files in this folder are the items, sub-folders the prefixes, each sorted by name. */
    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        List<StorageReference> prefixes = new ArrayList<>();
        File[] files = getLocalFile().listFiles();
        // A folder that does not exist lists as empty.
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    prefixes.add(child(file.getName()));
                } else {
                    items.add(child(file.getName()));
                }
            }
        }
        return Tasks.forResult(new ListResult(items, prefixes));
    }

    public Task<StorageMetadata> getMetadata() {
        File file = getLocalFile();
        if (!file.isFile()) {
            return Tasks.forException(notFound());
        }
        return Tasks.forResult(new StorageMetadata(file.length(), file.lastModified()));
    }

    /** A file: Uri of the local file. */
    public Task<Uri> getDownloadUrl() {
        File file = getLocalFile();
        if (!file.isFile()) {
            return Tasks.forException(notFound());
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    @Override
    public String toString() {
        return "gs://local/" + mPath;
    }

    StorageException notFound() {
        return new StorageException("Object does not exist at location: " + mPath);
    }

    private File getLocalFile() {
        return mPath.isEmpty() ? FirebaseStorage.getRootFolder() : new File(FirebaseStorage.getRootFolder(), mPath);
    }

    private static String trimSlashes(String path) {
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }
}
