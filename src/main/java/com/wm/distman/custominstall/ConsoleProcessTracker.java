/*
 * Runs a child process's console I/O through three threads. Two readers copy its stdout and stderr
 * to this JVM's System.out and System.err, and a writer copies System.in to the process's stdin.
 * trackConsoleProcess starts all three and waits for both readers to reach end of stream. It then
 * returns the exit code from waitFor. The writer is never joined, so it may still be blocked on
 * System.in after the method returns.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConsoleProcessTracker extends GenericServerSide {

    private Process process;

    public ConsoleProcessTracker(IInstallerAccess installerAccess, Process process) {
        super(installerAccess);
        this.process = process;
    }

    /**
     * Returns the process exit code, or -1 if the calling thread is interrupted while joining the
     * readers or waiting for the process.
     */
    public int trackConsoleProcess() {
        try {
            StreamReader stdout = new StreamReader(process.getInputStream(), true, true);
            StreamReader stderr = new StreamReader(process.getErrorStream(), false, true);
            StreamWriter stdin = new StreamWriter(process.getOutputStream());
            stdin.start();
            stderr.start();
            stdout.start();
            // Joining the readers before waitFor makes sure both output pipes are drained to end
            // of stream before the exit code is taken.
            stderr.join();
            stdout.join();
            return process.waitFor();
        } catch (InterruptedException ie) {
            DebugLog.println("PC> InterruptedException: " + ie);
            return -1;
        }
    }

    private static class StreamReader extends Thread {
        InputStream is;
        boolean isStdout;
        boolean echo;

        StreamReader(InputStream is, boolean isStdout, boolean echo) {
            this.is = is;
            this.isStdout = isStdout;
            this.echo = echo;
        }

        public void run() {
            try {
                BufferedInputStream bis = new BufferedInputStream(is);
                // Reads one byte at a time so output appears as soon as it arrives; each byte is
                // turned into a String on its own with the platform charset.
                byte[] buf = new byte[1];
                while (bis.read(buf) != -1) {
                    if (echo) {
                        if (isStdout) {
                            System.out.print(new String(buf));
                        } else {
                            System.err.print(new String(buf));
                        }
                    }
                }
            } catch (IOException io) {
                ServerLog.println("CP> StreadReader IO Exception: " + io);
            }
        }
    }

    private static class StreamWriter extends Thread {
        OutputStream os;

        StreamWriter(OutputStream os) {
            this.os = os;
        }

        public void run() {
            byte[] input = new byte[256];
            int inputRead;
            try {
                while (true) {
                    // Blocks on this JVM's console input; end of input (-1) ends the thread
                    // without closing the process's stdin.
                    inputRead = System.in.read(input);
                    if (inputRead == -1) {
                        return;
                    }
                    os.write(input, 0, inputRead);
                    // Flushing after every chunk passes input to the process as soon as it is
                    // read, rather than holding it in a buffer.
                    os.flush();
                }
            } catch (IOException io) {
                ServerLog.println("CP> StreamWriter IO Exception: " + io);
                return;
            }
        }
    }

}
