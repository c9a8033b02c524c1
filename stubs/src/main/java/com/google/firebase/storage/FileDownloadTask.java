// Stand-in for the Firebase Storage SDK, which no registry here serves. It works on a local folder:
// the download is a copy of <storage root>/<path> to the target file, made in chunks on a
// background thread; progress, success, failure and cancel are reported on the main looper.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Unlike the Firebase SDK's StorageTask, this stub has no pause, resume or getSnapshot, and it
 * reads no network: it copies a local file.
 */
public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {

    /** Progress is reported after each chunk: about 20 reports a file, chunks of 8 KiB to 1 MiB. */
    private static final int MIN_CHUNK = 8 * 1024;
    private static final int MAX_CHUNK = 1024 * 1024;

    private final StorageReference mReference;
    private final File mSource;
    private final File mDestination;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final CancellationTokenSource mCancellation = new CancellationTokenSource();
    private final TaskCompletionSource<TaskSnapshot> mCompletion = new TaskCompletionSource<>(mCancellation.getToken());
    private final Task<TaskSnapshot> mTask = mCompletion.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> mProgressListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mCancelRequested;

    /**
     * The SDK's snapshot also offers getStorage and getTask; this stub's snapshot holds only the
     * two byte counts.
     */
    public class TaskSnapshot {
        private final long mBytesTransferred;
        private final long mTotalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            mBytesTransferred = bytesTransferred;
            mTotalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return mBytesTransferred;
        }

        public long getTotalByteCount() {
            return mTotalByteCount;
        }
    }

    FileDownloadTask(StorageReference reference, File source, File destination) {
        mReference = reference;
        mSource = source;
        mDestination = destination;
    }

    StorageReference getStorage() {
        return mReference;
    }

    void start() {
        new Thread(this::copy, "FileDownloadTask " + mReference.getName()).start();
    }

    /**
     * Stops the copy after the current chunk; the partly written target is deleted and the
     * canceled listeners are called. Returns false when the task has already ended.
     */
    public boolean cancel() {
        if (mTask.isComplete() || mCancelRequested) {
            return false;
        }
        mCancelRequested = true;
        return true;
    }

    private void copy() {
        if (!mSource.isFile()) {
            StorageException e = mReference.notFound();
            mMainHandler.post(() -> mCompletion.trySetException(e));
            return;
        }
        long total = mSource.length();
        long transferred = 0;
        byte[] buffer = new byte[(int) Math.max(MIN_CHUNK, Math.min(MAX_CHUNK, total / 20))];
        try (InputStream in = new FileInputStream(mSource); OutputStream out = new FileOutputStream(mDestination)) {
            while (!mCancelRequested) {
                int count = readChunk(in, buffer);
                if (count <= 0) {
                    break;
                }
                out.write(buffer, 0, count);
                transferred += count;
                TaskSnapshot progress = new TaskSnapshot(transferred, total);
                mMainHandler.post(() -> {
                    for (OnProgressListener<? super TaskSnapshot> listener : mProgressListeners) {
                        listener.onProgress(progress);
                    }
                });
            }
        } catch (IOException e) {
            mDestination.delete();
            StorageException failure = new StorageException("Copy of " + mSource + " failed", e);
            mMainHandler.post(() -> mCompletion.trySetException(failure));
            return;
        }
        TaskSnapshot result = new TaskSnapshot(transferred, total);
        mMainHandler.post(() -> {
            // A cancel that came in while copying, or before this runs, wins over the result.
            if (mCancelRequested) {
                mDestination.delete();
                mCancellation.cancel();
            } else {
                mCompletion.trySetResult(result);
            }
        });
    }

    /** Fills the buffer unless the file ends first; returns the bytes read, -1 at the end. */
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        while (filled < buffer.length) {
            int count = in.read(buffer, filled, buffer.length - filled);
            if (count == -1) {
                return filled == 0 ? -1 : filled;
            }
            filled += count;
        }
        return filled;
    }

    /** Listeners are called on the main looper. */
    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        mProgressListeners.add(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        mTask.addOnFailureListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        mTask.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        mTask.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnCanceledListener(OnCanceledListener listener) {
        mTask.addOnCanceledListener(listener);
        return this;
    }

    @Override
    public Exception getException() {
        return mTask.getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return mTask.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return mTask.getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        return mTask.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return mTask.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mTask.isSuccessful();
    }
}
