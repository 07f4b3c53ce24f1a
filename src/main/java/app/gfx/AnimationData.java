/*
 * Reads a binary animation file through libGDX DataInput into flat primitive arrays, storing each
 * record at a fixed stride. load reads the sections strictly in file order: frame bounds, frame
 * parts, cell data grouped per part and indexed by partStarts, then cell rectangles grouped per
 * texture and indexed by frameStarts, followed by keyframes, links, hitboxes, anchors and shapes.
 * A Sprite is cut from textures[a] for each rectangle as it is read, so setTexture must be called
 * before load. Any exception is printed, and arrays not yet reached keep their earlier value,
 * which is null on a fresh object.
 */
package app.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.DataInput;

public class AnimationData
{
   public boolean compact=false;

   /**
    * Two shorts per record.
    */
   public short[] frameBounds;

   /**
    * Four entries per record; the second is a signed byte widened to short.
    */
   public short[] frameParts;

   public short[] cellData;

   public short[] cellRects;

   public int[] keyframes;

   public int[] links;

   public int[] hitboxes;
   public int[] anchors;
   public short[] shapes;

   /**
    * First and last cellData index of each part's cells, e.g. a first part with two groups gives 0
    * and 7; a part with no groups gets last = first - 1.
    */
   public short[] partStarts;
   /**
    * For each texture group, the record index (not the short offset) of its first rectangle in
    * cellRects.
    */
   public short[] frameStarts;
   public Texture[] textures;
   /**
    * One sprite per rectangle in read order; a rectangle whose texture slot is empty gets none, so
    * later sprites shift down.
    */
   public Sprite[] sprites;

   public AnimationData()
   {
      // Eight slots; setTexture silently ignores indices outside 0 to 7.
      textures=new Texture[8];
   }

   public void setTexture(int index,Texture texture)
   {
      if(index>=0&&index<8)
      {
         textures[index]=texture;
      }
   }

   public void load(String filename)
   {
      filename = UiPainter.normalizePath(filename);

      FileHandle file=Gdx.files.internal(filename);
      try(DataInput di=new DataInput(file.read()))
      {
         // Read only to advance the stream.
         di.readShort();            // 版本号
         di.readUTF();              // 注释

         // Masking reads the byte as unsigned, so a stored -1 means 255 records.
         int count=di.readByte()&0xff;
         frameBounds=new short[count<<1];

         for(int a=0;a<count;a++)
         {
            frameBounds[a*2  ]=di.readShort();
            frameBounds[a*2+1]=di.readShort();
         }

         // Counts from readShort are signed; a negative one makes the array allocation throw,
         // which the catch prints.
         count=di.readShort();
         frameParts=new short[count*4];

         for(int a=0;a<count;a++)
         {
            frameParts[a*4  ]=di.readShort();
            frameParts[a*4+1]=(short)di.readByte();
            frameParts[a*4+2]=di.readShort();
            frameParts[a*4+3]=di.readShort();
         }

         count=di.readShort();
         // This is the total number of shorts, so four times the number of cells.
         int cellDataLength=count;

         cellData=new short[cellDataLength];

         // Running write position across all parts.
         short i=0;
         count=di.readShort();
         partStarts=new short[count<<1];

         // each cell takes four entries: three shorts and one byte
         for(int a=0;a<count;a++)
         {
            partStarts[a*2  ]=i;
            int groupCount=di.readShort();        // 组数
            for(int b=0;b<groupCount;b++)
            {
               cellData[i++]=di.readShort();
               cellData[i++]=di.readShort();
               cellData[i++]=di.readShort();
               cellData[i++]=(short)di.readByte();

            }
            partStarts[a*2+1]=(short)(i-1);
         }

         count=di.readShort();
         // Signed byte, and group a uses textures[a], so groups map one-to-one onto texture slots.
         int countFrames=di.readByte();
         cellRects=new short[count<<2];
         frameStarts=new short[countFrames];
         sprites=new Sprite[count];

         short counter=0;
         i=0;
         int spriteIndex=0;
         for(int a=0;a<countFrames;a++)
         {
            frameStarts[a]=counter;

            count=di.readShort();
            for(int b=0;b<count;b++)
            {
               cellRects[i++]=di.readShort();
               cellRects[i++]=di.readShort();
               cellRects[i++]=di.readShort();
               cellRects[i++]=di.readShort();
               // The rectangle is still stored; only its sprite is skipped.
               if(textures[a]==null)
               {
                  System.out.print("\n XXX 一个动画载入数据前还没载入图片,动画文件：");
                  System.out.print(filename);
                  System.out.print("， 图序：");
                  System.out.print(a);
               }else
               {
                  // Uses the four shorts just read as x, y, width and height in texels.
                  sprites[spriteIndex++]=new Sprite(textures[a],cellRects[i-4],cellRects[i-3],cellRects[i-2],cellRects[i-1]);
               }
               // bits 3-7 of a cell's last entry select the texture index, bit 0 is a flag
               if(compact)
               {
                  for(int c=0;c<cellDataLength/4;c++)
                  {
                     int d=c*4;
                     int cellIndex=cellData[d];
                     byte textureIndex=(byte)((cellData[d+3]&0x00F8)>>3);

                     if(cellIndex-frameStarts[textureIndex]==b)
                     {
                        int flipH=cellData[d+3]&0x01;
                     }
                  }
               }
            }

            if(!compact)
            {
               for(int c=0;c<cellDataLength/4;c++)
               {
                  int d=c*4;

                  byte textureIndex=(byte)((cellData[d+3]&0x00F8)>>3);

                  int flipH=cellData[d+3]&0x01;
               }

            }

            // Moves the next group's start past this group's rectangles.
            counter+=count;
         }

         count=di.readShort();
         // Five entries per record; the last is a 32-bit readInt, which is why these arrays are
         // int.
         keyframes=new int[count*5];

         for(int a=0;a<count;a++)
         {
            keyframes[a*5  ]=di.readShort();
            keyframes[a*5+1]=di.readShort();
            keyframes[a*5+2]=di.readShort();
            keyframes[a*5+3]=di.readShort();
            keyframes[a*5+4]=di.readInt();
         }

         count=di.readShort();
         // Three entries per record: two shorts and an int.
         links=new int[count*3];

         for(int a=0;a<count;a++)
         {
            links[a*3  ]=di.readShort();
            links[a*3+1]=di.readShort();
            links[a*3+2]=di.readInt();
         }

         count=di.readShort();
         // Same layout as links: two shorts and an int.
         hitboxes=new int[count*3];

         for(int a=0;a<count;a++)
         {
            hitboxes[a*3  ]=di.readShort();
            hitboxes[a*3+1]=di.readShort();
            hitboxes[a*3+2]=di.readInt();
         }

         count=di.readShort();
         // Five entries per record: four shorts and an int.
         anchors=new int[count*5];

         for(int a=0;a<count;a++)
         {
            anchors[a*5  ]=di.readShort();
            anchors[a*5+1]=di.readShort();
            anchors[a*5+2]=di.readShort();
            anchors[a*5+3]=di.readShort();
            anchors[a*5+4]=di.readInt();
         }

         count=di.readShort();
         // Two shorts per record.
         shapes=new short[count<<1];

         for(int a=0;a<count;a++)
         {
            shapes[a*2  ]=di.readShort();
            shapes[a*2+1]=di.readShort();
         }
      }catch(Exception e)
      {
         // Failures are not rethrown, so callers cannot tell a failed load from a successful one.
         e.printStackTrace();
      }
   }
}
