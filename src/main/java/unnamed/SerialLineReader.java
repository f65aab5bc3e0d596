/*
 * Reads bytes from a USB serial port and turns them into text sentences that begin with '$' or '!'
 * and end with '*' plus two characters. open stores the handler and port, configures the port, and
 * starts a SerialInputRunner on a single-thread executor. The runner's data callback feeds
 * appendData, which assembles sentences in a 1024-byte buffer and passes each one to notifyLine
 * for posting to the handler. The port is static, so every instance shares it, while the buffer
 * state belongs to each instance. close stops the runner before closing the port.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SerialLineReader
{
   public final String tag;
   public static UsbSerialPort port;
   public int pendingLength;
   public Handler handler;
   public final int bufferSize;
   public final byte[] buffer;
   public final ExecutorService executor;
   public SerialInputRunner runner;
   public final SerialInputRunner.Listener runnerListener;

   public SerialLineReader()
   {
      tag = SerialLineReader.class.getSimpleName();
      bufferSize = 1024;
      buffer = new byte[1024];
      executor = Executors.newSingleThreadExecutor();
      runnerListener = new SerialInputRunner.Listener()
      {

         @Override
         public void onDataReceived(byte[] abyte0)
         {
            appendData(abyte0, abyte0.length);
         }

         @Override
         public void onRunnerStopped(Exception exception)
         {
            Log.d(tag, "Runner stopped.");
         }

      };
   }

   /**
    * pendingLength counts the bytes of an unfinished sentence kept in buffer between calls.
    */
   public final void appendData(byte[] abyte0, int length)
   {
      // When a chunk would bring the buffer to 1024 bytes or more, both the held bytes and the
      // chunk are discarded, and assembly restarts with the next chunk.
      if (length + pendingLength >= 1024)
      {
         pendingLength = 0;
         return;
      }
      else
      {
         int offset;
         // With nothing held, bytes before the first '$' or '!' are dropped; a chunk with neither
         // leaves offset equal to length and copies nothing.
         if (pendingLength == 0)
         {
            // skip to the start of a sentence ('$' or '!')
            offset = 0;
            for (int k = 0; k < length; ++k)
            {
               if (abyte0[k] == '$' || abyte0[k] == '!')
               {
                  break;
               }
               offset++;
            }
         }
         else
         {
            offset = 0;
         }
         int count = length - offset;
         System.arraycopy(abyte0, offset, buffer, pendingLength, count);
         pendingLength += count;
         do
         {
            // a complete sentence ends with '*' followed by two checksum characters
            offset = 0;
            // Searching only up to pendingLength - 2 ensures two checksum characters follow the
            // '*'; a '*' at index 0 is not treated as an end, because offset stays 0.
            int i = pendingLength - 2;
            int j = offset;
            while (j < i)
            {
               if (buffer[j] == '*')
               {
                  offset = j;
                  break;
               }
               j++;
            }
            if (offset > 0)
            {
               // Example: buffer "$A*12\r\n$B" with pendingLength 9 finds '*' at index 2 and emits
               // "$A*12". It then skips the line end to the '$' at index 7 and keeps "$B" with
               // pendingLength 2. The loop repeats until no complete sentence remains.
               abyte0 = Arrays.copyOfRange(buffer, 0, offset + 3);
               notifyLine(new String(abyte0, Charset.forName("US-ASCII")));
               // The rest moves to the front, from the next '$' or '!' on (the line end is dropped).
               int skip = abyte0.length;
               while (skip < pendingLength && buffer[skip] != '$' && buffer[skip] != '!') skip++;
               byte[] buff = buffer;
               System.arraycopy(buff, skip, buff, 0, pendingLength - skip);
               pendingLength -= skip;
            }
         }
         while (offset > 0);
      }
   }

   public final void restartRunner()
   {
      // Stopping first keeps at most one runner referenced; on the single-thread executor, a new
      // runner waits until the previous one's run returns.
      stopRunner();
      startRunner();
   }

   public boolean open(UsbSerialPort usbSerialDevice, Handler handler, int speed, int data, int stop, int parity)
   {
      this.handler = handler;
      port = usbSerialDevice;
      // The handler is stored even when no device is given.
      if (usbSerialDevice == null)
      {
         return false;
      }
      try
      {
         usbSerialDevice.open();
         port.setParameters(speed, data, stop, parity);
      }
      catch (IOException ex)
      {
         Log.e(tag, "Error setting up device: " + ex.getMessage(), ex);
         // On setup failure the port is closed, ignoring any error, and cleared, so startRunner
         // and close see no port.
         try
         {
            port.close();
         }
         catch (IOException ex1)
         {
         }
         port = null;
         return false;
      }
      restartRunner();
      return true;
   }

   public final void startRunner()
   {
      if (port != null)
      {
         runner = new SerialInputRunner(port, runnerListener);
         executor.submit(runner);
      }
   }

   public void close()
   {
      stopRunner();
      if (port != null)
      {
         try
         {
            port.close();
         }
         catch (IOException e)
         {
            // Ignore.
         }
         port = null;
      }
   }

   public final void stopRunner()
   {
      if (runner != null)
      {
         runner.stop();
         runner = null;
      }
   }

   public final void notifyLine(String line)
   {
      if (handler != null)
      {
         // Message what 8882 carries the sentence in obj and its length in arg1; without a handler
         // the sentence is dropped.
         Message msg = handler.obtainMessage(8882);
         msg.obj = line;
         msg.arg1 = line.length();
         msg.sendToTarget();
      }
   }

}
