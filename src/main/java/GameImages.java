/*
 * Loads a numbered set of images from the binary resource "/<name>.bin". Its first byte is the
 * image count, and one record per image follows: a short length, eight unsigned header bytes, then
 * encoded image bytes that Image.createImage decodes. During loading it writes progress into
 * ZeppelinAttack.loadProgress and loadTotal, and forces a repaint and a 10 ms pause per image so
 * each step is painted before the next one loads. Afterwards images are fetched by index, and the
 * release methods null out entries so their bitmaps can be collected.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class GameImages
{
   private String imageName;
   GameImage[] images;

   GameImages(String filename)
   {
      System.err.println("GameImages.GameImages() - in");
      imageName = filename;
      try
      {
         // The leading "/" makes the path absolute from the resource root, so the lookup does not
         // depend on the class's package.
         InputStream stream = imageName.getClass().getResourceAsStream("/"+imageName+".bin");
         DataInputStream data = new DataInputStream(stream);
         // The count is one unsigned byte, so a file holds at most 255 images.
         int imgCount = data.readUnsignedByte();
         ZeppelinAttack.loadProgress = 0;
         ZeppelinAttack.loadTotal = imgCount;
         
         images = new GameImage[imgCount];
         for(int i = 0; i < imgCount; i++)
         {
            // Passing -1 makes each GameImage read its own length prefix from the shared
            // DataInputStream.
            images[i] = new GameImage(stream, data, -1);
            ZeppelinAttack.loadProgress++;
            ZeppelinAttack.canvas.repaint();
            ZeppelinAttack.canvas.serviceRepaints();
            try
            {
               Thread.sleep(10); // add a little delay
            }
            catch(Exception exc) {}
         }

         stream.close();
      }
      catch(Exception exc)
      {
         // Any failure ends loading here, leaving images null if it happened before allocation, or
         // with null entries after the last image read.
         System.err.println("GameImages.GameImages() : Exception");
      }
      System.err.println("GameImages.GameImages() - out");
   }

   void releaseImage(int index)
   {
      System.err.println("GameImages.releaseImage(int) - in");
      // Releasing an index twice is harmless: the second call sees null and skips the collection
      // request.
      if(images[index] != null)
      {
         images[index].bitmap = null;
         images[index] = null;
         System.gc();
      }
      System.err.println("GameImages.releaseImage() - out");
   }

   void releaseImages(int[] indexes)
   {
      System.err.println("GameImages.releaseImage(int[]) - in");
      // Duplicate indexes are harmless because a second visit finds null, and System.gc is
      // requested once after the loop.
      for(int i1 = 0; i1 < indexes.length; i1++)
         if(images[indexes[i1]] != null)
         {
            images[indexes[i1]].bitmap = null;
            images[indexes[i1]] = null;
         }

      System.gc();
      System.err.println("GameImages.releaseImage() - out");
   }

   GameImage getImage(int index)
   {
      return images[index];
   }

   Image getBitmap(int index)
   {
      // Unlike getImage, this returns null for a released slot instead of failing on the null
      // entry.
      return images[index] != null ? images[index].bitmap : null;
   }

   class GameImage
   {
      Image bitmap;
      int frameWidth;
      int frameHeight;
      int originX;
      int originY;
      int rowCount;
      int colCount;
      int frameCount;
      int flags;
      int unused;

      GameImage(InputStream inputStream, DataInputStream data, int fileSize)
      throws Exception
      {
         // With fileSize -1 the length is a signed 16-bit value, so bytes 0x01 0x2C give 300; this
         // must be read before the header bytes that follow it.
         byte[] bitmapData = new byte[fileSize == -1 ? data.readShort() : fileSize];
         frameWidth = data.readUnsignedByte();
         frameHeight = data.readUnsignedByte();
         originX = data.readUnsignedByte();
         originY = data.readUnsignedByte();
         rowCount = data.readUnsignedByte();
         colCount = data.readUnsignedByte();
         frameCount = data.readUnsignedByte();
         flags = data.readUnsignedByte();
         data.readFully(bitmapData);
         bitmap = Image.createImage(bitmapData, 0, bitmapData.length);
      }
   }
}
