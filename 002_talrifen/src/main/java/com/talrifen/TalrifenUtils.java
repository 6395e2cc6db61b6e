/*
 * Static helpers for joining paths, building directory chains, deleting trees, setting owner
 * permissions and doing bounded stream reads and copies. createDirectory first creates any missing
 * ancestors through recursion, then gives each new directory owner read, write and execute through
 * a non-recursive changeFilePermission call. The read methods loop until the requested count is
 * met, and stop early on end of stream or on a zero-byte read. write with a source stream simply
 * calls the copying read with its arguments swapped.
 */
package com.talrifen;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 각 클래스에서 사용하는 유틸 모음 클래스
 */
public final class TalrifenUtils
{
    private static final String LOG_TAG = new String("NXUtils"); 

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private TalrifenUtils()
    {
    }

    /**
     * Adds a '/' only when neither side already has one at the join. For example, ("a","b") gives
     * "a/b", ("a/","b") and ("a","/b") both give "a/b", and ("a/","/b") gives "a//b". A null or
     * empty basePath returns path unchanged.
     */
    public static String completePath(String basePath, String path)
    {
        String retPath;
        
        if (basePath == null || basePath.length() == 0) {
            retPath = path;
        }
        else if ((basePath != null && basePath.length() > 0 && basePath.charAt(basePath.length() - 1) == '/')
            || (path != null && path.length() > 0 && path.charAt(0) == '/')) {
            retPath = basePath + path;
        }
        else if (path == null) {
            retPath = basePath;
        }
        else {
            retPath = basePath + "/" + path;
        }
                
        return retPath;
    }

    public static void createDirectory(String filePath)
    {
        createDirectory(filePath, true);
    }

    public static void createDirectory(String filePath, boolean needExecPermission)
    {
        createDirectory(new File(filePath), needExecPermission);
    }

    public static void createDirectory(File file)
    {
        createDirectory(file, true);
    }

    /**
     * The recursion climbs to the first existing ancestor and creates directories on the way back
     * down. Directories that already exist keep their permissions, and the result of mkdir is not
     * checked.
     */
    public static void createDirectory(File file, boolean needExecPermission)
    {
        File parentFile;
        
        parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            createDirectory(parentFile, needExecPermission);
        }
        
        if (!file.exists()) {
            file.mkdir();
            if (needExecPermission) {
                // Non-recursive, because a directory that was just created has no children yet.
                changeFilePermission(file, false);
            }    
        }
    }

    public static void removeFile(List<String> fileNameList)
    {
        for (int ii = 0; ii < fileNameList.size(); ii++) {
            removeFile(fileNameList.get(ii));
        }
    }
    
    public static void removeFile(String filePath)
    {
        removeFile(new File(filePath));
    }
    
    /**
     * Deletes depth-first, because File.delete cannot remove a non-empty directory. If listFiles
     * returns null, the directory and its contents are left in place.
     */
    public static void removeFile(File file)
    {
        if (!file.exists()) {
            return;
        }
        
        if (file.isDirectory()) {
            File[] fileList;
            
            fileList = file.listFiles();
            if (fileList == null) {
                return;
            }
            
            for (int ii = 0; ii < fileList.length; ii++) {
                removeFile(fileList[ii]);
            }
            
            file.delete();
        }
        else {
            file.delete();
        }
    }
    
    public static void changeFilePermission(String filePath)
    {
        changeFilePermission(filePath, true);
    }
    
    public static void changeFilePermission(String filePath, boolean recursive)
    {
        changeFilePermission(new File(filePath), recursive);
    }
    
    public static void changeFilePermission(File file)
    {
        changeFilePermission(file, true);
    }

    /**
     * Sets read, write and execute for the owner only, because the second argument of each setter
     * is ownerOnly. Plain files also become executable.
     */
    @SuppressLint("NewApi")
    public static void changeFilePermission(File file, boolean recursive)
    {
        if (!file.exists()) {
            return;
        }
        
        file.setReadable(true, true);
        file.setWritable(true, true);
        file.setExecutable(true, true);
        
        if (file.isDirectory()) {
            File[]  fileList;
            
            file.setExecutable(true, true);
            if (recursive) {
                fileList = file.listFiles();
                if (fileList == null) {
                    return;
                }
                
                for (int ii = 0; ii < fileList.length; ii++) {
                    changeFilePermission(fileList[ii], recursive);
                }
            }
        }
    }
    
    public static int read(InputStream inputStream, byte[] buf) throws IOException
    {
        return read(inputStream, buf, 0, buf.length);
    }
    
    /**
     * Returns the number of bytes stored at buf[offset...]. If end of stream is reached, the
     * negative value from the stream is returned instead, even when some bytes were already
     * stored. For example, with size 10, reads of 6 and then -1 give -1.
     */
    public static int read(InputStream inputStream, byte[] buf, int offset, int size) throws IOException
    {
        int readOffset;
        int count;
        int read;

        readOffset = 0;
        count = 0;

        while (count < size) {
            read = inputStream.read(buf, offset + count, size - count);
            if (read < 0) { // close
                readOffset = read;
                break;
            }
            else if (read == 0) {
                // A zero-byte read ends the loop and returns the count so far, so the loop never
                // keeps spinning on a stream that returns nothing.
                break;
            }
            else {
                readOffset += read;
            }
            count += read;
        }
        
        return readOffset;
    }
    
    /**
     * Copies up to length bytes in chunks of at most 8 KiB, and no request goes past the bytes
     * still owed. For example, a length of 20000 is read as 8192, 8192 and then 3616. The return
     * value follows the same end-of-stream rule as the buffer read.
     */
    public static int read(InputStream is, OutputStream os, int length) throws IOException
    {
        byte[] buf;
        int readOffset;
        int offset;
        int read;
        final int BuffSize = 8 * 1024;
        
        buf = new byte[BuffSize];
        readOffset = 0;
        offset = 0;
        
        while (offset < length) {
            read = is.read(buf, 0, (length - offset) >= BuffSize ? BuffSize : (length - offset));
            if (read < 0) { // close
                readOffset = read;
                break;
            }
            else if (read == 0) {
                break;
            }
            else {
                readOffset += read;
            }
            os.write(buf, 0, read);
            offset += read;
        }
        
        return readOffset;
    }
    
    public static void write(OutputStream outputStream, byte[] buf) throws IOException
    {
        outputStream.write(buf);
    }

    public static void write(OutputStream outputStream, byte[] buf, int offset, int size) throws IOException
    {
        outputStream.write(buf, offset, size);
    }

    public static void write(OutputStream os, InputStream is, int length) throws IOException
    {
        read(is, os, length);
    }
}
