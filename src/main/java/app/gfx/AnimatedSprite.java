/*
 * Draws one image at a top-down screen origin, either as a static libGDX Sprite (mode 0) or
 * through an Animator (mode 1), and can overlay a timed effect chosen by modeParams[0]. setSprite,
 * setTextureRegion and loadTexture switch to static mode and centre the pivot, while setPlayer and
 * loadPlayer switch to animated mode, and both paths clear the effect, so setModeParams must come
 * after them. Each drawAt call advances the effect one step by counting the shared frame field
 * down through one of the static tables, so effects run at the draw rate. containsPoint uses the
 * same origin and can restart the pulse effect.
 */
package app.gfx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class AnimatedSprite
{
   public int width;
   public int height;
   public int originX;
   public int originY;

   /**
    * Pulse (effect 2) scales: frame starts at 10 from containsPoint and is decremented before
    * reading, so the first read is index 9, the peak 1.10 comes at index 5, and it settles on 1.0
    * at index 0.
    */
   public static float[] pulseScales=new float[]
   {
   1.0f,1.02f,1.04f,1.06f,1.08f,1.10f,1.08f,1.06f,1.04f,1.02f,1.0f
   };

   /**
    * Rows are {alpha, scale}: effect 3 starts at row 5 (alpha 0.5, scale 5) and reads down to row
    * 0, so the image shrinks to 1x while becoming opaque.
    */
   public static float[][] stretchFrames=new float[][]
   {
      {1.0f,1.0f},
      {0.9f,1.5f},
      {0.8f,2.0f},
      {0.7f,3.0f},
      {0.6f,4.0f},
      {0.5f,5.0f}
   };

   /**
    * Effect 4 reads from index 25 down: alpha climbs 0.1 to 1.0 by index 15, holds through index
    * 9, then falls back to 0.1 at index 0 and stays there.
    */
   public static float[] fadeFrames=new float[]
   {
      0.1f,0.2f,0.3f, 0.4f,0.5f,0.6f,0.7f,0.8f,0.9f, 1.0f,1.0f,1.0f,1.0f,1.0f,1.0f,
      1.0f,0.9f,0.8f,0.7f,0.6f,0.5f,0.4f,0.3f,0.2f,0.1f,0.1f
   };

   /**
    * Rows are {alpha, scale}: from row 25 the image shrinks from 3x to 1x as alpha rises, holds
    * fully visible from row 20 to row 5, then fades to alpha 0.1 at row 0.
    */
   public static float[][] bounceFrames=new float[][]
   {
      {0.1f,1.0f},{0.3f,1.0f},{0.5f,1.0f},{0.7f,1.0f},{0.9f,1.0f},
      {1.0f,1.0f},{1.0f,1.0f},{1.0f,1.0f},{1.0f,1.0f},
      {1.0f,1.0f},{1.0f,1.0f},{1.0f,1.0f},{1.0f,1.0f},
      {1.0f,1.0f},{1.0f,1.0f},{1.0f,1.0f},{1.0f,1.0f},
      {1.0f,1.0f},{1.0f,1.0f},{1.0f,1.0f},{1.0f,1.0f},
      {0.9f,1.4f},{0.8f,1.8f},{0.7f,2.2f},{0.6f,2.6f},{0.5f,3.0f}
   };

   public AnimatedSprite()
   {
   }

   public int mode=0;                                                               // 0 静止  1 动画
   /**
    * In mode 1, playAnimation resets the player instead of starting it when this is set.
    */
   public boolean reverse;
   public float scale=1;
   public float rotation=0;
   public float alpha=1f;
   /**
    * When either override is positive, the static sprite is resized to both values on every draw.
    */
   public int overrideWidth=0;
   public int overrideHeight=0;
   public int pivotX;
   public int pivotY;
   /**
    * Slot 0 is the effect id (0 none, 1 to 5 as in drawAt) and slot 1 is the rotation step in
    * degrees per draw for effect 1.
    */
   public int[] modeParams=new int[4];
   public Color tint=Color.WHITE;

   public void playAnimation()
   {
      if(mode==1)
      {
         if(reverse)
         {
            player.reset();
         }else
         {
            player.start();
         }
      }
   }

   public void setAlpha(float alpha)
   {
      this.alpha=alpha;
   }

   public void setModeParams(int mode,int v1,int v2,int v3)
   {
      modeParams[0]=mode;
      modeParams[1]=v1;
      modeParams[2]=v2;
      modeParams[3]=v3;

      // Each starting frame is the last index of that effect's table, so drawAt can count down to
      // 0; effect 2 starts from containsPoint instead.
      if(modeParams[0]==3) frame=5;
      if(modeParams[0]==4) frame=25;
      if(modeParams[0]==5) frame=25;

   }

   public int frame;                    // 通用计数器
   public Sprite sprite;
   public Animator player=null;

   /**
    * Needs player to be set first; the mode argument is an animation id for the player, not this
    * object's mode.
    */
   public void configurePlayback(int mode,int originX,int originY,boolean reverse)
   {
      this.reverse=reverse;
      this.originX=originX;
      this.originY=originY;

      player.setOffset(originX,originY);
      player.setAnimation(mode);
   }

   public void setPlayer(Animator player)
   {
      this.player=player;
      mode=1;
      modeParams[0]=0;
   }

   public void setTextureRegion(Texture source,int x,int y,int w,int h)
   {
      setSprite(new Sprite(source,x,y,w,h));
   }

   public void setSprite(Sprite p)
   {
      sprite=p;
      mode=0;
      modeParams[0]=0;

      // Unscaled sizes, also used by containsPoint.
      width=(int) sprite.getWidth();
      height=(int) sprite.getHeight();

      pivotX=width/2;
      pivotY=height/2;
   }

   public void draw(SpriteBatch sb)
   {
      drawAt(sb,0,0);
   }

   public void drawAt(SpriteBatch sb,int dx,int dy)
   {
      if(modeParams[0]>0)
      {
         // 旋转
         if(modeParams[0]==1)
         {
            rotation+=modeParams[1];
            // Wraps once per draw, keeping rotation below 360 for steps under 360.
            if(rotation>=360){ rotation-=360; }
         }else

         // 弹跳（x1.1）然后回到原位
         if(modeParams[0]==2)
         {
            // Stops on index 0, so scale stays 1.0 until the next hit.
            if(frame>0) frame--;
            scale=pulseScales[frame];
         }else

         // 拉伸
         if(modeParams[0]==3)
         {
            scale=stretchFrames[frame][1];
            alpha=stretchFrames[frame][0];
            if(frame>0) frame--;
         }else

         // 淡入，然后保持，又淡出
         if(modeParams[0]==4)
         {
            alpha=fadeFrames[frame];
            if(frame>0) frame--;
         }else

         // 弹出
         if(modeParams[0]==5)
         {
            alpha=bounceFrames[frame][0];
            scale=bounceFrames[frame][1];
            if(frame>0) frame--;
         }

      }

      if(mode==0)
      {
         sprite.setColor(tint);
         sprite.setX(originX-dx);
         // Converts the top-down originY to libGDX's bottom-up y using the scaled height, e.g.
         // screenHeight 480, originY 100, dy 0, height 32, scale 2 gives 480-100-64 = 316; a
         // positive dx moves the sprite left and a positive dy moves it up.
         sprite.setY(UiPainter.screenHeight-(originY-dy)-(int)(sprite.getHeight()*scale));
         sprite.setOrigin(pivotX,pivotY);
         sprite.setRotation(rotation);
         sprite.setScale(scale);
         if(overrideWidth>0||overrideHeight>0)
         {
            sprite.setSize(overrideWidth,overrideHeight);
         }
         // Any alpha other than exactly 1 goes through the batch draw that modulates alpha.
         if(alpha==1f)
         {
            sprite.draw(sb);
         }else
         {
            sprite.draw(sb,alpha);
         }
      }else
      if(mode==1)
      {
         // Nothing is drawn while the player is inactive, but the effect above has already
         // advanced.
         if(player.active)
         {
            player.setOffset(originX,originY);
            player.drawTinted(sb,dx,dy,rotation,scale,alpha);
         }
      }
   }

   public void loadTexture(String filename)
   {
      filename=UiPainter.normalizePath(filename);
      Texture texture=UiPainter.loadTexture(filename);
      setSprite(new Sprite(texture));
   }

   /**
    * The texture goes into slot 0 before load, because load cuts sprites from the texture slots
    * while reading.
    */
   public void loadPlayer(String filename,String texturename)
   {
      filename=UiPainter.normalizePath(filename);
      AnimationData data=new AnimationData();
      data.setTexture(0,UiPainter.loadTexture(texturename));
      data.load(filename);

      setPlayer(new Animator(data));
   }

   /**
    * Uses the top-down origin only, ignoring drawAt's dx and dy, rotation and the override size.
    */
   public boolean containsPoint(int x,int y)
   {
      if(x>originX&&x<originX+width)
      {
         if(y>originY&&y<originY+height)
         {
            // Edges don't count and width/height are unscaled. A hit also restarts the pulse at
            // frame 10; the other effects keep their own frame.
            if(modeParams[0]==2) frame=10;
            return true;
         }
      }
      return false;
   }

   public void setScale(float scale)
   {
      this.scale=scale;
   }

   public void setPivot(int x,int y)
   {
      pivotX=x;
      pivotY=y;
   }

   public void setSize(int width,int height)
   {
      overrideWidth=width;
      overrideHeight=height;
   }

   public void setOrigin(int x,int y)
   {
      originX=x;
      originY=y;
   }
}
