/*
 * Builds the globe scene. It loads the Earth texture into an atlas, cuts it into a 32 by 16 grid
 * of tile frames with one Shard per cell, and works out the scale that makes the map's
 * pole-to-pole span fill the screen height. The constructor also sets up the space background,
 * halo and spot sprites from their own atlases. The steps must run in this order: earthWidth,
 * earthHeight and the tile array have to exist before buildMesh runs, and tileScale has to exist
 * before the halo is sized.
 */
package app.earth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import app.atlas.Shard;
import app.atlas.Sprite;
import app.atlas.TextureAtlas;
import app.atlas.TextureAtlasManager;
import app.map.MapData;
import app.view.AppUtils;
import app.view.InputHandler;

import mobi.teldebex.gamelib.GLView;

public class EarthScene {
   public final int screenW = GLView.screenWidth;
   public final int screenH = GLView.screenHeight;
   public final float centerX;
   public final float centerY;
   public final int earthTexture;
   public final float earthWidth;
   public final float earthHeight;
   public final Sprite rotation;
   public final Shard[][] tiles;
   public final float tileScale;
   public final float globeScale;

   public final Sprite space;
   public final float spaceScale;
   public final float backgroundTileSize;
   public final Sprite halo;
   public final float haloSize;
   public final Sprite spot;

   public EarthScene() {
      this.centerX = this.screenW / 2.0F;
      this.centerY = this.screenH / 2.0F;
      this.globeScale = 0.0F;
      this.earthTexture = loadTexture("Earth/d/3m");
      TextureAtlas atlas = TextureAtlasManager.getAtlas(this.earthTexture);
      // Frame 0 is read before buildMesh appends any tile frames, so its rectangle supplies the
      // earthWidth and earthHeight that the tile arithmetic later divides.
      RectF srcRect = atlas.getFrameRect(0);
      this.earthWidth = srcRect.width();
      this.earthHeight = srcRect.height();
      this.rotation = Sprite.create();
      this.tiles = new Shard[32][16];

      // The Shards are created here because buildMesh does not create them; it only assigns a
      // texture frame to each existing cell.
      for(int ix = 0; ix < 32; ++ix) {
         for(int iy = 0; iy < 16; ++iy) {
            this.tiles[ix][iy] = new Shard(0.5F, 0.5F);
         }
      }

      this.buildMesh(this.earthTexture);
      MapData mapData = MapData.getInstance();
      float north = mapData.latToY(90.0);
      float south = mapData.latToY(-90.0);
      // latSpan is the projected distance between the poles. Then factor = mapData.height /
      // latSpan and tileScale = screenH / (earthHeight * factor); for example screenH 1080,
      // earthHeight 1024 and factor 1 give a tileScale of about 1.05.
      float latSpan = south - north;
      float factor = mapData.height / latSpan;
      this.tileScale = this.screenH / (this.earthHeight * factor);
      int spaceTexture = TextureAtlasManager.loadAtlasFromPng("Earth/space");
      Sprite spriteSpace = new Sprite(0.0F, 0.0F);
      spriteSpace.setTexture(spaceTexture, 0);
      spriteSpace.setColor(-3092225);
      this.space = spriteSpace;
      // spaceScale spreads the background tile width over 180 units, so a 512-pixel tile gives
      // about 2.84.
      this.backgroundTileSize = this.space.getWidth();
      this.spaceScale = this.backgroundTileSize / 180.0F;
      int haloTexture = TextureAtlasManager.loadAtlasFile("Earth/halo");
      Sprite haloSprite = Sprite.create();
      haloSprite.setTexture(haloTexture, 0);
      haloSprite.setColor(-14643201);
      this.halo = haloSprite;
      // The halo width is tileScale * 1.1 * 2 * earthWidth divided by 3π/2. haloSize keeps the
      // scale that setWidth produced, so later code can reuse it.
      this.halo.setWidth(this.tileScale * 1.1F * 2.0F * this.earthWidth / 4.712389F);
      this.haloSize = this.halo.getScale();
      int spotTexture = TextureAtlasManager.loadAtlasFile("Earth/spot");
      // The spot is sized to one fifteenth of the screen width and one seventh of its height.
      float spotW = GLView.screenWidth / 15.0F;
      float spotH = GLView.screenHeight / 7.0F;
      Sprite spotSprite = new Sprite(0.5F, 0.5F);
      spotSprite.setTexture(spotTexture, 0);
      this.spot = spotSprite;
      this.spot.setSize(spotW, spotH);
   }

   /**
    * Reuses an atlas already registered under the asset name. Otherwise it decodes the asset bytes
    * into a Bitmap, uploads it and recycles the Bitmap. It returns -1 when no atlas is registered
    * and the asset cannot be read.
    */
   public static int loadTexture(String assetName) {
      int texHandle = TextureAtlasManager.findAtlas(assetName);
      if (texHandle == -1) {
         byte[] fileData = AppUtils.loadAssetBytes(assetName, 0);
         if (fileData != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
            texHandle = TextureAtlasManager.loadTextureFromBitmap(assetName, bmp, false, true);
            if (!bmp.isRecycled()) {
               bmp.recycle();
            }
         }
      }

      return texHandle;
   }

   // splits the texture into a 32x16 grid of frames, one per tile
   public final void buildMesh(int texHandle) {
      InputHandler.justLoaded = true;
      TextureAtlas atlas = TextureAtlasManager.getAtlas(texHandle);
      this.rotation.setTexture(texHandle, 0);
      // Each edge is multiplied before it is truncated, so the right edge of column ix equals the
      // left edge of column ix+1 and the tiles leave no gaps. For example, earthWidth 1000 gives
      // tileW 31.25, so column 1 spans 31 to 62 and column 2 spans 62 to 93.
      float tileW = this.earthWidth / 32.0F;
      float tileH = this.earthHeight / 16.0F;

      for(int ix = 0; ix < 32; ++ix) {
         int left = (int)(ix * tileW);
         int right = (int)((ix + 1) * tileW);

         for(int iy = 0; iy < 16; ++iy) {
            int top = (int)(iy * tileH);
            int bottom = (int)((iy + 1) * tileH);
            // The corner x values run right, left, right, left, paired with top, top, bottom,
            // bottom.
            atlas.addFrame(new int[]{right, left, right, left}, new int[]{top, top, bottom, bottom});
            // frame 0 is the whole texture, tile frames follow
            this.tiles[ix][iy].setTexture(texHandle, ix * 16 + iy + 1);
         }
      }

   }
}
