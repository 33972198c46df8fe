/*
 * Copies bytes between files, file descriptors and streams. Each file or descriptor overload opens
 * the needed streams and hands them to the stream-to-stream copy, which does the reading and
 * writing. Nested try/finally blocks close the output first, then the input, even when the copy or
 * the opening of the output throws.
 */
package com.sollebex.app.util;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * io工具类
 */
public class IOUtil {

    /**
     * 将文件复制到指定的输出文件描述
     *
     * @param sourceFile 要复制的文件
     * @param destFileDescriptor 要复制到的文件
     * @throws IOException
     */
    public static void copy(File sourceFile, ParcelFileDescriptor destFileDescriptor) throws IOException {
        // The input is opened outside the try, so if opening fails there is nothing to close. If
        // opening the output throws, the outer finally still closes the input.
        FileInputStream readFileInputStream = new FileInputStream(sourceFile);
        try {
            FileOutputStream writeFileOutputStream = new FileOutputStream(destFileDescriptor.getFileDescriptor());
            try {
                copy(readFileInputStream, writeFileOutputStream);
            } finally {
                writeFileOutputStream.close();
            }
        } finally {
            readFileInputStream.close();
        }
    }

    /**
     * 将文件描述对应的内容复制到指定的文件
     *
     * @param sourceFileDescriptor 要复制的文件
     * @param destFile 要复制到的文件
     * @throws IOException
     */
    public static void copy(ParcelFileDescriptor sourceFileDescriptor, File destFile) throws IOException {
        // The input is read from the descriptor's current position, and the destination file is
        // created or overwritten.
        FileInputStream readFileInputStream = new FileInputStream(sourceFileDescriptor.getFileDescriptor());
        try {
            FileOutputStream writeFileOutputStream = new FileOutputStream(destFile);
            try {
                copy(readFileInputStream, writeFileOutputStream);
            } finally {
                writeFileOutputStream.close();
            }
        } finally {
            readFileInputStream.close();
        }
    }

    /**
     * 文件流复制到文件
     *
     * @param sourceFileStream 原文件流
     * @param destFile 目标文件
     * @throws IOException
     */

    public static void copy(FileInputStream sourceFileStream, File destFile) throws IOException {
        // This overload takes ownership of the caller's stream: it closes sourceFileStream even
        // when opening destFile fails.
        try {
            FileOutputStream writeFileOutputStream = new FileOutputStream(destFile);
            try {
                copy(sourceFileStream, writeFileOutputStream);
            } finally {
                writeFileOutputStream.close();
            }
        } finally {
            sourceFileStream.close();
        }
    }

    /**
     * 输入输出流的读写
     *
     * @param inputStream 输入流
     * @param outputStream 输出流
     * @throws IOException
     */
    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Neither stream is closed or flushed here; callers own them. For example, 10000 bytes
        // arrive as reads of 4096, 4096 and 1808, then -1 ends the loop.
        byte[] buffer = new byte[4096];
        int len;

        while ((len = inputStream.read(buffer)) != -1) {
            // Only len bytes are written, so the stale tail of the buffer from a longer earlier
            // read is never copied.
            outputStream.write(buffer, 0, len);
        }
    }

}
