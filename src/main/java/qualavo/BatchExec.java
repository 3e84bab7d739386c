package qualavo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

// Reads a batch file & executes the commands in a separate thread,
// waiting up to a timeout for each one to finish

public class BatchExec extends Thread {

    /**
     * run() reads the command from this shared field, not from a parameter, so it must hold the
     * line to run before the child thread is started.
     */
    private static String cmd;
    /**
     * The thread that run() interrupts to end the caller's wait early. It is set to null before a
     * timed-out child is killed, so that child never interrupts the caller.
     */
    private static Thread callingThread;

    /**
     * Synchronized because cmd and callingThread are shared statics; only one batch runs at a
     * time.
     */
    public static synchronized void execFile(File f,
            StringReplacer strRep) {
        // Initial Load File
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f)))) {
            while ((cmd = in.readLine()) != null) {
                if (Thread.currentThread().isInterrupted()) {
                    break; // Drop out of the while loop
                }
                // Lines starting with "#" are treated as comments and skipped.
                if (!cmd.startsWith("#") && !Thread.currentThread()
                        .isInterrupted()) {
                    // Execute command
                    // Replace command
                    if (strRep != null) {
                        // Quote escaping is switched on only for this replacement, then reset, so
                        // other users of strRep see it off.
                        strRep.escapeQuote = true;
                        cmd = strRep.processString(cmd, false);
                        strRep.escapeQuote = false;
                    }
                    // Actually run the code
                    callingThread = Thread.currentThread();
                    Thread processStart = new BatchExec();
                    processStart.start();
                    // Read again for every command. A missing or non-numeric property throws
                    // NumberFormatException, which is not caught here.
                    int batchExecTimeout = Integer
                            .parseInt(QualaVoMain.properties
                                    .getProperty("batchExecWaitMillis"));
                    try {
                        // Ends early when the child interrupts this thread on completion;
                        // otherwise it waits the full timeout.
                        Thread.sleep(batchExecTimeout);
                    } catch (InterruptedException interruptException) {
                        callingThread.isInterrupted();
                    }
                    // Sleep until terminate or batchExecTimeout millis, then
                    // execute next cmd
                    if (processStart.isAlive()) {
                        System.out.println(
                                "Killing Process as it took longer than "
                                + batchExecTimeout + " millisecs:> " + cmd);
                        callingThread = null;
                        processStart.interrupt();
                    }
                    // A child that ends just after the sleep may still interrupt this thread:
                    // wait for it, then clear that interrupt so the next command still runs.
                    try {
                        processStart.join();
                    } catch (InterruptedException interruptException) {
                    }
                    Thread.interrupted();
                }
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }
    /////////////////////////////////////////////////////////////////////////////
    // The actual inner run method, separate thread creation & completion
    /////////////////////////////////////////////////////////////////////////////

    public void run() {
        Process p = null;
        try {
            System.out.println("Starting process:>" + cmd);
            // Runtime.exec(String) splits the line on whitespace and runs it without a shell.
            p = Runtime.getRuntime().exec(cmd);
            // handle any error messages from a separate thread
            StreamPrinter errorPrinter = new StreamPrinter(p
                    .getErrorStream());
            // Both output streams are drained on their own threads so the child cannot block on a
            // full pipe.
            errorPrinter.start();
            // any output?
            StreamPrinter outputPrinter = new StreamPrinter(p
                    .getInputStream());
            outputPrinter.start();
        } catch (IOException ioException) {
            System.out.println(
                    "IO Exception - process did not start");
        }
        if (p != null) {
            try {
                int value = p.waitFor();
                System.out.println("Process terminated with exit code " + value);
            } catch (InterruptedException iException) {
                System.out.println(
                        "Destroying Process:>" + cmd);
                // Interrupted means the caller timed out; the return skips the completion notice
                // below.
                p.destroy();
                return;
            }
        }
        // Notify wait method that  we have finished
        if (callingThread != null) {
            System.out.println("Inturrupting wait");
            // Wakes the caller from its sleep so the next command starts at once.
            callingThread.interrupt();
        }
    }

    public static void main(String[] args) {
        execFile(new File(args[0]), null);
    }
}
