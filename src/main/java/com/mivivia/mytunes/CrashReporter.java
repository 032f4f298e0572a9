/*
 * Builds a plain-text crash report when installed as an uncaught-exception handler and writes it
 * to the private file "error.txt". The report holds package name and version, device build fields,
 * SDK version, the exception's stack trace and its direct cause's stack trace. The exception is
 * then passed on to the handler that was the default when this object was created. The static
 * methods work on the same file name: one checks that the file exists, one reads it and queues it
 * under "send_error_report", and one deletes it.
 */
package com.mivivia.mytunes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.mivivia.android.util.AsyncAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Writes crash reports to private storage and passes the exception
 * on to the previous default handler.
 * Works in context of an Application.
 * 
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
  
  private MyTunesApp app = null;
  /**
   * Read when the instance is created, so once this object is installed as the default handler,
   * this field still holds the handler that was there before it.
   */
  private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

  /**
   * Constructor.
   *
   * @param application the application object
   */
  public CrashReporter(MyTunesApp application) {
    this.app = application;
  }

  public final void uncaughtException(Thread thread, Throwable exception) {
    try {
      StringBuilder sb = new StringBuilder();
      // getPackageInfo can throw when the package is not found; the catch below then skips the
      // report, but the exception is still forwarded.
      PackageInfo info = this.app.getPackageManager().getPackageInfo(this.app.getPackageName(), 0);
      sb.append("----------- Application -----------\n");
      sb.append("Name: ").append(this.app.getString(R.string.app_name)).append('\n');
      sb.append("Package: ").append(info.packageName).append('\n');
      sb.append("Version: ").append(info.versionName).append('\n');
      sb.append("Build: ").append(info.versionCode).append('\n');
      
      sb.append("\n----------- Device -----------\n");
      sb.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
      sb.append("Brand: ").append(Build.BRAND).append('\n');
      sb.append("Device: ").append(Build.DEVICE).append('\n');
      sb.append("Model: ").append(Build.MODEL).append('\n');
      sb.append("Model Id: ").append(Build.ID).append('\n');
      sb.append("Product: ").append(Build.PRODUCT).append('\n');
      
      sb.append("\n----------- SDK -----------\n");
      sb.append("SDK: ").append(Build.VERSION.SDK_INT).append('\n');
      sb.append("Release: ").append(Build.VERSION.RELEASE).append('\n');
      sb.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append('\n');
      
      sb.append("\n----------- Exception -----------\n");
      sb.append(exception.toString()).append("\n");
      
      StackTraceElement[] stackTrace = exception.getStackTrace();
      for (int i = 0; i < stackTrace.length; i++) {
        sb.append("    ").append(stackTrace[i].toString()).append('\n');
      }
      
      // Only one level of cause is written; causes nested deeper than this are left out.
      Throwable cause = exception.getCause();
      if (cause != null) {
        sb.append("\n------------- Cause -------------\n");
        sb.append(cause.toString()).append("\n");
        
        stackTrace = cause.getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
          sb.append("    ").append(stackTrace[i].toString()).append('\n');
        }
      }
      
      // MODE_PRIVATE replaces any existing file, so only the most recent crash is kept.
      FileOutputStream trace = this.app.openFileOutput("error.txt", Context.MODE_PRIVATE);
      trace.write(sb.toString().getBytes());
      trace.close();
    } catch (Exception e) {
      // Any failure while building or writing the report is logged and swallowed, so the
      // forwarding call below always runs.
      Logger.logError("UnexpectedErrorHandler", e.toString());
    }

    // Forwarding lets the usual crash handling go ahead after the report is saved.
    this.defaultHandler.uncaughtException(thread, exception);
  }
  
  /**
   * Checks if a previous error report exists in private storage.
   * 
   * @return true if a previous error report exists
   */
  public static boolean hasErrorReport() {
    // openFileOutput writes into getFilesDir, so this looks at the same file the handler creates.
    File file = new File(MyTunesApp.getContext().getFilesDir(), "error.txt");
    return file.exists();
  }
  
  /**
   * Sends error report, if exists.
   * 
   * @param c the context to read the report with
   */
  public static void sendErrorReport(Context c) {
    StringBuilder errMsg = new StringBuilder();
    try {
      // readLine drops line endings, so each line gets '\n' added back below.
      BufferedReader reader = new BufferedReader(new InputStreamReader(c.openFileInput("error.txt")));
      String line;
      while ((line = reader.readLine()) != null) {
        errMsg.append(line).append('\n');
      }
      reader.close();
    } catch (Exception e) {
      // If the file is missing or cannot be read, any text read so far is kept; with none, nothing
      // is sent.
      Logger.logError("UnexpectedErrorHandler", "Unable to send error report", e);
    }
    // if we got something, send it out
    if (errMsg.length() > 0) {
      String errStr = errMsg.toString();
      // The report file is not deleted here; clearErrorReport does that.
      AsyncAction action = new AsyncAction(null, null);
      action.execute("send_error_report", new ErrorReport(errStr));
    }
  }
  
  /**
   * Clears error report files, if any.
   */
  public static void clearErrorReport() {
    Context context = MyTunesApp.getContext();
    context.deleteFile("error.txt");
  }

}
