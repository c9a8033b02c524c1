/*
 * Loads two bell sounds into a SoundPool limited to one stream and plays them by index. mSounds
 * and mRates share indices, so playSound takes 0 or 1. After cleanUp releases the pool, playSound
 * does nothing until initSound runs again.
 */
package com.nornerex.core.data;

import android.content.Context;
import android.media.SoundPool;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;

public class MySounds {

  private SoundPool mSoundPool;
  private int[] mSounds;
  private final float mRates[] = {1.0f, 1.0f};
  private final MyLog	myLog = new MyLog(false);

  public MySounds(final Context context) {
    initSound(context);
  }

  public void initSound(final Context context) {
    mSoundPool = new SoundPool.Builder().setMaxStreams(1).build();

    // Sized from mRates so both arrays line up index for index.
    mSounds = new int[mRates.length];
    mSounds[0] = mSoundPool.load(context, R.raw.bike_bell, 1);
    mSounds[1] = mSoundPool.load(context, R.raw.bike_bell_2, 1);
  }

  public void playSound(final int i) {
    if((mSoundPool != null) && (mSounds != null)) {
      mSoundPool.play(mSounds[i], 1, 1, 1, 0, mRates[i]);
      myLog.i(String.valueOf(i));
    }
  }

  public void playSound(final int i, final float volume) {
    if((mSoundPool != null) && (mSounds != null)) {
      mSoundPool.play(mSounds[i], volume, volume, 1, 0, mRates[i]);
      myLog.i(String.valueOf(i));
    }
  }

  public final void cleanUp() {
    // Nulling both fields makes the null checks in playSound skip playback once the pool is
    // released.
    mSounds = null;
    mSoundPool.release();
    mSoundPool = null;
  }

}
