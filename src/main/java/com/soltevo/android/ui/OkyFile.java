/*
 * Gives one read, write and seek interface over either a plain filesystem path or a content URI.
 * Plain paths go through a File and, when opened with a mode, a RandomAccessFile whose own file
 * pointer tracks the position. Content URIs resolve to a DocumentFile. Their reads and writes open
 * one ParcelFileDescriptor in the stored mode and switch a FileChannel between input and output
 * form, tracked by readOnly, while the position field carries the offset across these switches.
 * Callers should call close() when done, to release the stream, channel, RandomAccessFile and
 * descriptor.
 */
package com.soltevo.android.ui;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;

public class OkyFile {
    /**
     * Opened in the constructor for plain paths when a mode is given (a mode with 'w' only
     * together with createOrTruncate), or later by setLength; otherwise it stays null and plain
     * reads and writes throw.
     */
    public RandomAccessFile rafFile;

    /**
     * Holds either a filesystem path or a content: URI string; isContentUri chooses every branch
     * from it.
     */
    private String path;
    private ParcelFileDescriptor parcelFd;
    private Context context;
    private String mode;
    /**
     * True while channel is an input channel; reopenForRead and reopenForWrite flip it when they
     * replace the channel.
     */
    private boolean readOnly;

    /**
     * For content URIs this is either an input or an output channel over parcelFd, never both at
     * once.
     */
    public FileChannel channel;
    private FileInputStream inputStream;

    public DocumentFile documentFile;
    public File file;

    /**
     * Offset for content URI reads and writes. Each one reseeks the channel to it first and stores
     * the new position afterwards, so the offset survives channel swaps. Plain-file reads do not
     * use it.
     */
    private long position;

    public static long defaultOffset = 0;

    public OkyFile(String path, String mode, Context context, boolean createOrTruncate) {
        open(path, mode, context, createOrTruncate, null, false);
    }

    public OkyFile(String path, Context context, boolean createOrTruncate) {
        open(path, null, context, createOrTruncate, null, false);
    }

    private void open(String path, String mode, Context context, boolean createOrTruncate, DocumentFile documentFile, boolean documentFileTree) {
        this.context = context;
        this.path = path;
        // Without a mode, descriptors and a RandomAccessFile opened later are read-write.
        this.mode = mode != null ? mode : "rw";

        // The checks below use the mode parameter, not the defaulted field, so with no mode no
        // RandomAccessFile is opened here. For example, mode "rw" with createOrTruncate false
        // still opens through the 'r' branch.
        if ((path != null) && !isContentUri()) {

            try {
                file = new File(path);
                if ((mode != null) && (mode.contains("w")) && createOrTruncate) {
                    rafFile = new RandomAccessFile(file, mode);
                } else if ((mode != null) && (mode.contains("r"))) {
                    rafFile = new RandomAccessFile(file, mode);
                } else if ((mode == null) && createOrTruncate) {
                    file.createNewFile();
                }
            } catch (Exception ie) {
                // Only logged. rafFile may stay null, and reads and writes on a plain path then
                // throw.
                UiUtils.logError("OkyFile", "Could not create file: " + ie);
            }

        } else if (documentFile != null) {
            // A DocumentFile passed in is adopted as it is, and its URI string replaces the path.
            this.documentFile = documentFile;
            this.path = this.documentFile.getUri().toString();
        } else if (this.documentFile == null) {
            UiUtils.logVerbose("OkyFile", "Setting up document file: " + path);
            DocumentFile singleDocFile = null;
            String parentUri = FileUtils.trimToParent(path);
            String name = FileUtils.getDocumentFileName(path);
            if (parentUri != null && name != null) {
                try {
                    Uri parentDocUri = Uri.parse(parentUri);
                    DocumentFile parentDocFile = DocumentFile.fromTreeUri(context, parentDocUri);
                    // findFile returns null when no child has that name, which leads to the
                    // single-URI fallback below.
                    singleDocFile = parentDocFile.findFile(name);
                } catch (Exception ie) {
                    UiUtils.logError("OkyFile", "Could not get parent: " + ie);
                }
            }
            if (singleDocFile == null) {
                Uri singleDocUri = Uri.parse(path);
                singleDocFile = DocumentFile.fromSingleUri(context, singleDocUri);
            }

            Uri treeDocUri = Uri.parse(path);
            DocumentFile treeDocFile = DocumentFile.fromTreeUri(context, treeDocUri);

            // A mode containing 'w' marks the file writable and exactly "r" marks it read-only;
            // any other mode, or none, leaves the default false.
            if (mode != null) {
                if (mode.contains("w")) {
                    readOnly = false;
                } else if (mode.contentEquals("r")) {
                    readOnly = true;
                }
            }

            String treeFileName = FileUtils.getDocumentName(treeDocFile.getUri().toString());
            String singleFileName = FileUtils.getDocumentName(singleDocFile.getUri().toString());

            // The tree form is chosen only when it exists and names the same document as the
            // single form, or when tree use is forced. Otherwise the single form is kept only if
            // it exists, so documentFile can stay null.
            if ((treeDocFile.exists() && treeFileName.equals(singleFileName)) || documentFileTree) {
                this.documentFile = treeDocFile;
            } else if (singleDocFile.exists()) {
                this.documentFile = singleDocFile;
            }

            // The document is created only when nothing existing was found and creation was asked
            // for. With createOrTruncate false, a missing document leaves documentFile null, and
            // read then throws.
            if (((this.documentFile == null) || !this.documentFile.exists()) & createOrTruncate) {
                createDocumentFile();
            }
        }
    }

    /**
     * Creates a document under the path's file name in the parent tree, typed by the MIME type of
     * its extension. documentFile may be null afterwards if creation fails.
     */
    private void createDocumentFile() {
        String parentUri = FileUtils.trimToParent(path);
        String name = FileUtils.getDocumentFileName(path);
        MimeTypeTable mimeTypes = MimeTypeTable.getInstance(context);
        String mimeType = mimeTypes.getMimeType(FileUtils.getExtension(name), false);

        Uri parentDocUri = Uri.parse(parentUri);
        DocumentFile parentDocFile = DocumentFile.fromTreeUri(context, parentDocUri);
        // createFile returns null on failure, and write turns that into an IOException.
        documentFile = parentDocFile.createFile(mimeType, name);

    }

    public void seek(long position) {
        try {
            // The position is stored first, so content URI reads and writes, which reseek from
            // this field, honour the seek even if no channel is open yet.
            this.position = position;
            if (channel != null) {
                channel.position(position);
            } else if (rafFile != null) {
                rafFile.seek(position);
            }
        } catch (Throwable t) {
            // Checked exceptions from the channel escape unwrapped, even though seek declares
            // none.
            throw rethrow(t);
        }
    }

    public void close() {

        // Closes from the stream down to the descriptor. An exception from one close skips the
        // rest, and all fields keep their references afterwards.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (channel != null) {
                channel.close();
            }
            if (rafFile != null) {
                rafFile.close();
            }
            if (parcelFd != null) {
                parcelFd.close();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int result = 0;
        // Content URIs are read through a channel at the stored position; plain files are read
        // from the RandomAccessFile at its own pointer.
        if (isContentUri()) {
            if (documentFile != null)
            {
                // Makes channel an input channel, closing any output channel first.
                reopenForRead();
            }else {
                throw new IOException("File doesn't exist");
            }

            ByteBuffer buffer = null;
            try {
                channel.position(position);
                buffer = ByteBuffer.wrap(b, off, len);
                // Returns the byte count, or -1 at end of stream as FileChannel.read does, and
                // keeps the new channel position. Example: at position 100, with len 50 and 50
                // bytes available, it returns 50 and leaves position at 150.
                result = channel.read(buffer);
                position = channel.position();
            } catch (ClosedByInterruptException cie)
            {
                UiUtils.logError("OkyFile","Error: "+cie);
                // An interrupt reaches the caller as -1, the same value as end of stream.
                result = -1;
            }

        } else {
            if (rafFile != null) {
                result = rafFile.read(b, off, len);
            } else {
                throw new IOException("File could not be opened");
            }
        }
        return result;
    }

    /**
     * Opens the descriptor once, in the stored mode, and keeps it. The channel is replaced by a
     * read channel when it is absent or marked writable.
     */
    private void reopenForRead() throws IOException {
        if (parcelFd == null) {
            // The descriptor is opened once per object in the stored mode ("rw" by default), so
            // switching between reading and writing reuses it.
            parcelFd = context.getContentResolver().openFileDescriptor(documentFile.getUri(), mode);
        }
        // An input channel already in place is kept; a missing channel or an output channel is
        // replaced.
        if (!readOnly || (channel == null))
        {
            try {
                if (channel != null) {
                    channel.close();
                }
                channel = new FileInputStream(parcelFd.getFileDescriptor()).getChannel();
                readOnly = true;
                return;
            }

            catch(IOException e1){
                e1.printStackTrace();
                throw e1;
            }
        }
    }

    public int write(byte[] b, int off, int len) {
        // Plain-file writes report len, since RandomAccessFile.write writes the whole range or
        // throws.
        int result = len;
        try {
            if (isContentUri()) {

                if (documentFile == null) {
                    // A missing document is created on the first write, under the path's name in
                    // its parent tree.
                    createDocumentFile();
                }

                if (documentFile != null)
                {
                    reopenForWrite();
                }else {
                    throw new IOException("File doesn't exist");
                }

                ByteBuffer buffer = null;
                try {
                    channel.position(position);
                    buffer = ByteBuffer.wrap(b, off, len);
                    // FileChannel.write may write fewer than len bytes; that count is returned,
                    // and the position advances by it.
                    result = channel.write(buffer);
                    position = channel.position();
                } catch (ClosedByInterruptException cie)
                {
                    cie.printStackTrace();
                    // An interrupt yields -1 rather than an exception.
                    result = -1;
                }

            } else {
                if (rafFile != null) {
                    rafFile.write(b, off, len);
                } else {
                    throw new IOException("File could not be opened");
                }
            }
            return result;
        } catch (Throwable t)
        {
            // Every failure, including the IOException thrown above, reaches the caller unchecked,
            // although write declares none.
            throw rethrow(t);
        }
    }

    private void reopenForWrite() throws FileNotFoundException {
        if (parcelFd == null) {
            parcelFd = context.getContentResolver().openFileDescriptor(documentFile.getUri(), mode);
        }
        // Follows the same pattern as reopenForRead: an output channel already in place is reused,
        // and otherwise any input channel is closed and replaced.
        if (readOnly || (channel == null)) {
            try {
                if (channel != null) {
                    channel.close();
                }
                FileOutputStream outputStream = new FileOutputStream(parcelFd.getFileDescriptor());
                channel = outputStream.getChannel();
                readOnly = false;
            } catch(IOException e1){
                e1.printStackTrace();
                UiUtils.logError("OkyFile","Could not get file channel for write: "+e1);
            }
        }
    }

    boolean isContentUri() {
        // Only the prefix is checked: a path beginning with content: counts, and a null path never
        // does.
        return ((path != null) && path.startsWith("content:"));
    }

    public boolean exists() {
        // exists, delete, getUri and length all prefer the DocumentFile over the File, and give
        // false, null or 0 when neither is set.
        if (documentFile != null) {
            return documentFile.exists();
        } else if (file != null) {
            return file.exists();
        }
        return false;
    }

    public boolean delete() {
        if (documentFile != null) {
            return documentFile.delete();
        } else if (file != null) {
            return file.delete();
        }
        return false;
    }

    public InputStream openInputStream() throws FileNotFoundException {
        if (documentFile != null) {
            // Opens a separate read-only descriptor and stores it in parcelFd and inputStream so
            // close() releases them; returns null when neither backing object is set.
            parcelFd = context.getContentResolver().openFileDescriptor(documentFile.getUri(), "r");
            inputStream = new FileInputStream(parcelFd.getFileDescriptor());
        } else if (file != null) {
            inputStream = new FileInputStream(file);
        }
        return inputStream;
    }

    public boolean moveTo(Context context, String targetPath) {
        boolean result = false;
        if (documentFile != null) {
            if (!isContentUri()) {
                // A DocumentFile whose path is not a content URI cannot be moved, so the user is
                // told and false is returned.
                UiUtils.showLongCenterToast(context, context.getResources().getString(R.string.cannotMoveFile));
            } else { // only renames; the parent path is not used
                try {
                    String parentPath = FileUtils.getParentPath(targetPath);
                    String filename = FileUtils.getFileName(targetPath);
                    // Returns renameTo's result; an exception is logged and leaves the result
                    // false.
                    result = documentFile.renameTo(filename);
                } catch (Exception ie) {
                    UiUtils.logError("OkyFile","Could not rename file: "+ie);
                }
            }
        } else if (file != null) {
            if (isContentUri()) {
                UiUtils.showLongCenterToast(context, context.getResources().getString(R.string.cannotMoveFile));
            } else {
                // File.renameTo returns false rather than throwing when the move fails.
                result = file.renameTo(new File(targetPath));
            }
        }
        return result;
    }

    public Uri getUri() {
        if (documentFile != null) {
            return documentFile.getUri();
        } else if (file != null) {
            return Uri.fromFile(file);
        }
        return null;
    }

    public long length() {
        if (documentFile != null) {
            return documentFile.length();
        } else if (file != null) {
            return file.length();
        }
        return 0;
    }

    /**
     * For content URIs, truncates through the open output channel, or else through a fresh one
     * that is closed afterwards. For plain files, opens the RandomAccessFile on demand in the
     * stored mode.
     */
    public void setLength(long length) throws IOException {
        if (isContentUri()) {
            if (parcelFd == null) {
                // Uses the same once-opened descriptor as read and write.
                parcelFd = context.getContentResolver().openFileDescriptor(documentFile.getUri(), mode);
            }

            // Example: after a read the channel is an input channel, so a temporary output channel
            // truncates the file and is then closed and set to null, and the next read or write
            // opens a fresh channel.
            if (readOnly || (channel == null)) {
                try {
                    if (channel != null) {
                        channel.close();
                    }
                    FileOutputStream outputStream = new FileOutputStream(parcelFd.getFileDescriptor());
                    channel = outputStream.getChannel();

                    if (channel != null) {
                        channel.truncate(length);
                    }

                } catch (Exception ie) {
                    UiUtils.logError("OkyFile", "Could not set Length: " + ie);
                    throw ie;
                } finally {
                    channel.close();
                    channel = null;
                }
            } else {
                // An output channel is already open, so it truncates directly and stays open.
                channel.truncate(length);
            }
        } else {
            if (rafFile == null) {
                // Opened on demand in the stored mode, which is "rw" when none was given, so a
                // file created without a mode can still be resized.
                rafFile = new RandomAccessFile(file, mode);
            }
            rafFile.setLength(length);
        }
    }


    public long lastModified() {
        // lastModified and getPath pick the backing object by the path's form, not by which object
        // is set, and return 0 or null when that object is missing.
        if (isContentUri()) {
            if (documentFile != null) {
                return documentFile.lastModified();
            }
        } else {
            if (file != null) {
                return file.lastModified();
            }
        }
        return 0;
    }

    public String getPath() {
        if (isContentUri()) {
            if (documentFile != null) {
                return documentFile.getUri().toString();
            }
        } else {
            if (file != null) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unwrapped. The
        // RuntimeException return type only lets callers write throw rethrow(t), so the compiler
        // treats the branch as ending.
        throw (T) thrown;
    }
}
