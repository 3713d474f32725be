/*
 * Keeps a copy of each stitched atlas's animated region in per-mip-level buffers and in a second
 * GL texture. onStitched packs animated sprites as one block of the main layout, fills an
 * AtlasState from their pixels and deletes the map's earlier GL texture. While
 * updateAnimatedSprites runs, uploadTextureData writes into those buffers; flushPendingUploads
 * then trades each changed atlas's texture id with the second one and uploads the buffers in one
 * call. Other uploads to a bound atlas are repeated into the second texture.
 * allocateDynamicTexture gives each DynamicTexture a second id and swaps between the two.
 */
package miteren;

import cpw.mods.fml.common.FMLCommonHandler;

import java.awt.Point;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import miteren.util.StackInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.texture.TextureUtil;

import org.apache.commons.lang3.mutable.MutableInt;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

public final class AtlasTextureUploader
{
   /**
    * Filled by addSprite and emptied by each onStitched, so each sprite counts toward one stitch
    * only.
    */
   private static List pendingSprites = new ArrayList();

   /**
    * Keyed by TextureMap, holding the AtlasState from that map's latest onStitched; a new stitch
    * replaces the entry.
    */
   static Map atlasStates = new HashMap();

   /**
    * Non-null only inside updateAnimatedSprites, and it switches uploadTextureData into its
    * buffering path.
    */
   private static AtlasState currentState;

   /**
    * For each DynamicTexture, the GL id it is not using at the moment; -1 until
    * allocateDynamicTexture first creates one.
    */
   private static Map dynamicTextureIds = new HashMap();

   /**
    * True only around this class's own TextureUtil.func_147955_a calls, so uploadTextureData skips
    * its mirroring branch while they run.
    */
   static boolean uploading = false;

   static Method bindTextureMethod;

   static Field glTextureIdField;

   private static Field anisotropicFilteringField;

   private static Field animatedSprites;

   private static Field mipmapLevelCount;

   private static Field iconNameField;

   private static Field textureWidthField;

   private static Field textureHeightField;

   /**
    * Context strings pushed before a check and popped after it; checkState puts the whole stack
    * into its AssertionError message.
    */
   private static Deque traceStack = new ArrayDeque();

   public static void registerEventHandler()
   {
      // The handler is registered on the client side only.
      if(FMLCommonHandler.instance().getSide().isClient()) {
         FMLCommonHandler.instance().bus().register(new StitchEventHandler());
      }
   }

   public static void addSprite(TextureAtlasSprite sprite)
   {
      pendingSprites.add(sprite);
   }

   public static void onStitched(Stitcher stitcher, TextureMap map)
   {
      initReflection();
      // Copying and then clearing means sprites added after this point wait for the next stitch.
      List list = new ArrayList(pendingSprites);
      pendingSprites.clear();
      FileWriter fileWriter = null;
      try {
         // Overwrites fc_debug.txt in the working directory with one semicolon-separated line per
         // sprite. Each sprite needs a non-empty func_147965_a(0) array here, or indexing [0]
         // throws.
         fileWriter = new FileWriter("fc_debug.txt");
         for (Object o : list) {
            TextureAtlasSprite sprite = (TextureAtlasSprite) o;
            fileWriter.write(sprite.func_94215_i() + ";" + sprite.func_94211_a() + ";" + sprite.func_94216_b() + ";"
                    + sprite.func_130098_m() + ";" + sprite.func_110970_k() + ";" + sprite.func_147965_a(0).length
                    + ";" + sprite.func_147965_a(0)[0].length + ";\n");
         }
      } catch (IOException e) {
         throw new RuntimeException(e);
      } finally {
         if(fileWriter != null) {
            try {
               fileWriter.close();
            } catch (IOException e) {
               // ignored
            }
         }
      }
      Collections.sort(list, new SpriteSizeComparator());
      if (!list.isEmpty()) {
         // After the sort, this takes the last sprite in the list.
         TextureAtlasSprite smallestSprite = (TextureAtlasSprite) list.get(list.size() - 1);
         int min = Math.min(smallestSprite.func_94211_a(), smallestSprite.func_94216_b());
         // highestOneBit and then numberOfTrailingZeros give floor(log2(min)): for min 12,
         // highestOneBit is 8 and the result is 3. A warning follows if that is below the
         // configured level count.
         int j = Integer.highestOneBit(min);
         j = Integer.numberOfTrailingZeros(j);
         int mipmapLevels = Minecraft.func_71410_x().field_71474_y.field_151442_I;
         if (j < mipmapLevels) {
            LoadingPlugin.logger.warn("The sprite {} caused the mipmap level to drop from {} to {} because it's too small ({}x{} px).",
                                 smallestSprite.func_94215_i(),
                                 mipmapLevels,
                                 j,
                                 smallestSprite.func_94211_a(),
                                 smallestSprite.func_94216_b());
         }
      }
      // Sprites with func_130098_m() true move to animatedList and leave list, so each sprite goes
      // to exactly one packer.
      List animatedList = new ArrayList();
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
         TextureAtlasSprite sprite = (TextureAtlasSprite)iterator.next();
         if (sprite.func_130098_m()) {
            animatedList.add(sprite);
            iterator.remove();
         }
      }
      // This level count comes from the map itself and sets how many buffer levels are made below,
      // while the count read earlier only drives the warning.
      int mipmapLevels;
      try {
         mipmapLevels = mipmapLevelCount.getInt(map);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
      // Each packed cell must be at least 8 px and divisible down to every mip level: 4 levels
      // give 16, and 2 levels give 4, which is raised to 8.
      int minSize = 1 << mipmapLevels;
      minSize = Math.max(8, minSize);
      logPendingGlError();
      // The GL error check after this call fails only for an error raised by the call itself,
      // because logPendingGlError has already cleared any older one.
      int maxTextureSize = Minecraft.func_71369_N();
      checkGlError(0);
      SpriteAtlasPacker animatedPacker = new SpriteAtlasPacker(minSize, false, maxTextureSize);
      animatedPacker.addSprites(animatedList);
      SpriteAtlasPacker mainPacker = new SpriteAtlasPacker(minSize, true, maxTextureSize);
      // The animated region is merged first, before any other sprite is added; point is where it
      // landed in the main layout.
      Point point = mainPacker.merge(animatedPacker);
      // Leaves animatedPacker with no free space; from here on only its used size is read.
      animatedPacker.freeRects.clear();
      // Static sprites go in after the merge, so they fill whatever space the animated block left.
      mainPacker.addSprites(list);
      mainPacker.writeToStitcher(stitcher);
      int[][] textureData;
      try {
         // There is one buffer per level from 0 to mipmapLevels, each covering the animated region
         // halved per level: a 64x32 region gives 2048 ints at level 0 and 512 at level 1.
         textureData = new int[mipmapLevels + 1][];
         for (int i = 0; i < textureData.length; i++)
            textureData[i] = new int[(animatedPacker.usedWidth >> i) * (animatedPacker.usedHeight >> i)];
         Iterator entryIterator = mainPacker.spritePositions.entrySet().iterator();
         while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            TextureAtlasSprite sprite = (TextureAtlasSprite)entry.getKey();
            Point position = (Point)entry.getValue();
            // Only sprites whose top-left corner lies inside the animated rectangle are copied.
            // The checks after it require the whole sprite to fit in that rectangle.
            if ((position.x < point.x) || (position.y < point.y) ||
                 (position.x - point.x >= animatedPacker.usedWidth) ||
                 (position.y - point.y >= animatedPacker.usedHeight)) {
               continue;
            }
            traceStack.add(map.func_130086_a() + " " + animatedPacker.usedWidth + " " + animatedPacker.usedHeight + " " +
                           point.x + " " + point.y + " " + position.x + " " + position.y + " " +
                           sprite.func_94211_a() + " " + sprite.func_94216_b());
            checkState(position.x - point.x + sprite.func_94211_a() <= animatedPacker.usedWidth, 1);
            checkState(position.y - point.y + sprite.func_94216_b() <= animatedPacker.usedHeight, 2);
            // Positions turn region-local by subtracting point. A sprite at (272, 16) with point
            // (256, 0) lands at (16, 16).
            copyUploadData(sprite.func_147965_a(0), textureData, position.x - point.x, position.y - point.y,
                           sprite.func_94211_a(), animatedPacker.usedWidth);
            traceStack.removeLast();
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
      // The state takes its full size from mainPacker but keeps animatedPacker and point to place
      // later uploads.
      AtlasState state = new AtlasState(map.func_130086_a(), mainPacker, animatedPacker, point, textureData);
      AtlasState old = (AtlasState)atlasStates.put(map, state);
      // The earlier state's second texture is deleted and its id reset to -1 once, so a later
      // deleteTexture does not delete it again.
      if((old != null) && (old.glTextureId >= 0))
      {
         logPendingGlError();
         GL11.glDeleteTextures(old.glTextureId);
         checkGlError(3);
         old.glTextureId = -1;
      }
   }

   public static void updateAnimatedSprites(TextureMap textureMap)
   {
      try {
         // No state is stored for a map that has not been through onStitched, and get returns
         // null.
         AtlasState state = (AtlasState)atlasStates.get(textureMap);
         List sprites = (List)animatedSprites.get(textureMap);
         Iterator iterator = sprites.iterator();

         // Every sprite update between these two lines is buffered by uploadTextureData instead of
         // reaching GL.
         currentState = state;
         while (iterator.hasNext()) {
           TextureAtlasSprite sprite = (TextureAtlasSprite)iterator.next();
           sprite.func_94219_l();
         }
         currentState = null;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Returns true only when the data was put into currentState's buffers. i and j are the width
    * and height, and k and l the atlas x and y. Otherwise it may repeat the upload into a second
    * texture and returns false.
    */
   public static boolean uploadTextureData(int[][] array, int i, int j, int k, int l, boolean flag, boolean flag1)
   {
      traceStack.add(array.length + " " + i + " " + j + " " + k + " " + l);
      if(currentState != null)
      {
         // While animated sprites are updated, their data is collected into the atlas state instead of being uploaded
         traceStack.add(currentState.textureType + " " + currentState.uploadData.length + " " + currentState.packer.usedWidth
                 + " " + currentState.packer.usedHeight + " " + currentState.origin.x + " " + currentState.origin.y);
         // Atlas coordinates become region-local here. With origin (256, 0), k = 272 becomes 16,
         // and checks 18 to 30 require the rect to stay inside the region.
         k -= currentState.origin.x;
         l -= currentState.origin.y;
         checkState(k >= 0, 18);
         checkState(l >= 0, 19);
         checkState(k + i <= currentState.packer.usedWidth, 20);
         checkState(l + j <= currentState.packer.usedHeight, 30);
         // Surplus mip levels are dropped from the end: 5 levels against 3 buffers keep levels 0
         // to 2. Fewer levels than buffers are not padded and fail check 40 in copyUploadData.
         if (array.length > currentState.uploadData.length) {
            LoadingPlugin.logger.debug("Texture upload data count out of range: got {}, expected {} from {}.",
                    array.length, currentState.uploadData.length, StackInfo.callerInfo());
            LoadingPlugin.logger.trace("Full stack trace:", new Throwable());
            array = Arrays.copyOf(array, currentState.uploadData.length);
         }
         copyUploadData(array, currentState.uploadData, k, l, i, currentState.packer.usedWidth);
         // Marks the state so the next flushPendingUploads sends its buffers.
         currentState.pendingUpload = true;
         traceStack.removeLast();
         traceStack.removeLast();
         return true;
      }
      if(!uploading )
      {
         logPendingGlError();
         // The texture bound now picks which atlas's second texture gets the same upload; if no
         // atlas matches, nothing happens.
         int current = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
         checkGlError(31);
         Iterator it = atlasStates.entrySet().iterator();
         while(it.hasNext())
         {
            Map.Entry e = (Map.Entry)it.next();
            TextureMap textureMap =(TextureMap)e.getKey();
            if(textureMap.func_110552_b() != current) {
               continue;
            }
            AtlasState state = (AtlasState)e.getValue();
            traceStack.add(state.textureType + " " + state.uploadData.length + " " + state.width + " " + state.height);
            // Here the bounds are checked against the whole atlas, not the animated region,
            // because the second texture is atlas-sized.
            checkState(k + i <= state.width, 32);
            checkState(l + j <= state.height, 33);
            for (int m = 0; m < array.length; m++) {
                traceStack.add(m + " " + array[m].length + " " + (i >> m) + " " + (j >> m));
                checkState(array[m].length >= (i >> m) * (j >> m), 34);
                traceStack.removeLast();
            }
            if (array.length > state.uploadData.length) {
                LoadingPlugin.logger.debug("Texture upload data count out of range: got {}, expected {} from {}.",
                        array.length, state.uploadData.length, StackInfo.callerInfo());
                LoadingPlugin.logger.trace("Full stack trace:", new Throwable());
                array = Arrays.copyOf(array, state.uploadData.length);
            }
            try {
                  // The second texture is created on the first upload that needs it.
                  if (state.glTextureId < 0) {
                        allocateAtlasTexture(textureMap, state);
                  }
               logPendingGlError();
               bindTextureMethod.invoke(null, state.glTextureId);
               checkGlError(35);
               // The flag is set before the nested upload so that any call reaching this method
               // during it skips this branch. The map's own texture is bound again afterwards.
               uploading = true;
                TextureUtil.func_147955_a(array, i, j, k, l, flag, flag1);
               checkGlError(36);
               uploading = false;
                bindTextureMethod.invoke(null, textureMap.func_110552_b());
            } catch (Exception e1) {
               throw new RuntimeException(e1);
            }
            traceStack.removeLast();
            // Only the first map whose texture id matches is served.
            break;
         }
      }
      traceStack.removeLast();
      return false;
   }

   public static void allocateDynamicTexture(DynamicTexture dynamicTexture)
   {
      initReflection();
      // The MutableInt stays in the map, so later calls keep swapping the same pair of ids.
      MutableInt ptrValue = (MutableInt)dynamicTextureIds.get(dynamicTexture);
      if(ptrValue == null)
      {
         ptrValue = new MutableInt(-1);
         dynamicTextureIds.put(dynamicTexture, ptrValue);
      }
      try {
         int texWidth = textureWidthField.getInt(dynamicTexture);
         int texHeight = textureHeightField.getInt(dynamicTexture);
         // A second GL texture with one level and the DynamicTexture's current size is made once,
         // while the stored value is negative.
         if(ptrValue.getValue().intValue() < 0)
         {
             logPendingGlError();
             ptrValue.setValue(GL11.glGenTextures());
             checkGlError(37);
             checkState(ptrValue.getValue().intValue() >= 0, 38);
            AtlasTextureUploader.allocateMipmapTexture(ptrValue.getValue().intValue(), 0, texWidth, texHeight, 1.0F);
             checkGlError(39);
         }
         // Swaps the ids. With own id 5 and new id 9, the texture uses 9 and 5 is stored; the next
         // call restores 5 and stores 9.
         int current = dynamicTexture.func_110552_b();
         glTextureIdField.setInt(dynamicTexture, ptrValue.getValue().intValue());
         ptrValue.setValue(current);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   public static void deleteTexture(AbstractTexture abstractTexture)
   {
      // For a map, only the second atlas texture is deleted; the map's own id is left alone.
      if((abstractTexture instanceof TextureMap)) {
         TextureMap textureMap = (TextureMap)abstractTexture;
         AtlasState state = (AtlasState) atlasStates.get(textureMap);
         if ((state != null) && (state.glTextureId >= 0)) {
            logPendingGlError();
            GL11.glDeleteTextures(state.glTextureId);
            checkGlError(1039);
            state.glTextureId = -1;
         }
      } else if(!(abstractTexture instanceof DynamicTexture)) {
         return;
      } else {
         DynamicTexture dynamicTexture = (DynamicTexture)abstractTexture;
         // Removing the entry deletes whichever id of the pair the DynamicTexture is not using
         // now, and resets the swap.
         MutableInt ptrValue = (MutableInt)dynamicTextureIds.remove(dynamicTexture);
         if ((ptrValue != null) && (ptrValue.getValue().intValue() >= 0)){
            logPendingGlError();
            GL11.glDeleteTextures(ptrValue.getValue());
            checkGlError(2039);
         }
      }
   }

   public static void setSpriteName(String name, TextureAtlasSprite sprite)
   {
      initReflection();
      if(!name.equals(sprite.func_94215_i())) {
         try {
            // Written through reflection, then read back through func_94215_i() to confirm the
            // change took.
            iconNameField.set(sprite, name);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
         checkState(name.equals(sprite.func_94215_i()), 3039);
      }
   }

   private static void copyUploadData(int[][] data, int[][] upload, int offsetX, int offsetY, int width, int maxWidth)
   {
      // Both arrays must have the same number of levels. Offsets and widths are halved per level:
      // at level 2, offsetX 16 becomes 4 and width 32 becomes 8.
      checkState(data.length == upload.length, 40);
      for(int level = 0; level < data.length; level++) {
         traceStack.add(level + " " + data.length + " " + upload.length + " " + offsetX + " " + offsetY + " "
                 + width + " " + maxWidth + " ");
         copyPixelRows(data[level], upload[level], offsetX >> level, offsetY >> level, width >> level, maxWidth >> level);
         traceStack.removeLast();
      }
   }

   /**
    * Copies a rectangle between a packed buffer of row width k and a wider or narrower buffer of
    * row width l. The narrower side is always the packed one, and (i, j) is the rect's corner in
    * the wider buffer.
    */
   private static void copyPixelRows(int[] array, int[] array1, int i, int j, int k, int l)
   {
      traceStack.add(array.length + " " + array1.length + " " + i + " " + j + " " + k + " " + l + " ");
      // The wider buffer must hold whole rows. A row width l of 0 makes this modulo throw
      // ArithmeticException.
      checkState(array1.length % l == 0, 50);
      if(k < l) {
         // In this branch array is k wide and is written into array1 rows. With k = 4, l = 16, i =
         // 8 and j = 2, rows start at 40, 56, 72 and so on.
         int index = j * l + i;
         checkState(i < l, 60);
         checkState(index + array.length <= array1.length, 70);
         // Rejects a rect whose first row would wrap past the end of a destination row.
         checkState(index / l == (index + k - 1) / l, 80);
         for(int j1 = 0; j1 + k <= array.length; j1 += k) {
            checkState(index + k <= array1.length, 90);
            checkState((index - i) % l == 0, 100);
            System.arraycopy(array, j1, array1, index, k);
            index += l;
         }
      } else if(k > l) {
         // In this branch array1 is the narrow side: l-wide rows are read out of array, whose row
         // width is k, starting at j*k+i.
         int index = j * k + i;
         checkState(i < k, 110);
         checkState(index + array1.length <= array.length, 120);
         checkState(index / k == (index + l - 1) / k, 130);
         for(int j1 = 0; j1 < array1.length; j1 += l) {
            checkState(index + l <= array.length, 140);
            checkState((index - i) % k == 0, 150);
            System.arraycopy(array, index, array1, j1, l);
            index += k;
         }
      } else {
         int index = j * k + i;
         checkState(i < k, 160);
         // With equal widths the rect is one contiguous run, copied in the direction of the
         // smaller array.
         if(array.length >= array1.length) {
            checkState(index + array1.length <= array.length, 170);
            System.arraycopy(array, index, array1, 0, array1.length);
         } else {
            checkState(index + array.length <= array1.length, 180);
            System.arraycopy(array, 0, array1, index, array.length);
         }
      }
      traceStack.removeLast();
   }

   private static void allocateAtlasTexture(TextureMap textureMap, AtlasState state) throws Exception
   {
      int anisotropicFiltering = anisotropicFilteringField.getInt(textureMap);
      traceStack.add(state.textureType + " " + state.uploadData.length + " " + state.width + " " + state.height
              + " " + anisotropicFiltering);
      // Must be called only while the state has no texture. The new texture gets one level per
      // upload buffer and the full atlas size.
      checkState(state.glTextureId < 0, 189);
      logPendingGlError();
      state.glTextureId = GL11.glGenTextures();
      checkGlError(190);
      checkState(state.glTextureId >= 0, 191);
      allocateMipmapTexture(state.glTextureId, state.uploadData.length - 1, state.width, state.height, anisotropicFiltering);
      checkGlError(200);
      traceStack.removeLast();
   }

   private static void allocateMipmapTexture(int textureId, int maxLevel, int width, int height, float anisotropicFiltering) throws Exception
   {
      traceStack.add(textureId + " " + maxLevel + " " + width + " " + height + " " + anisotropicFiltering);
      logPendingGlError();
      // TextureUtil.func_147942_a(textureId) runs on the fresh id before it is bound, through the
      // reflected private method.
      TextureUtil.func_147942_a(textureId);
      checkGlError(210);
      bindTextureMethod.invoke(null, textureId);
      checkGlError(220);

      // The parameter is set only when OpenGlHelper.field_148825_d is true and the value is at
      // least 1; DynamicTexture callers pass 1.0F.
      if (OpenGlHelper.field_148825_d && anisotropicFiltering >= 1.0F)
      {
         GL11.glTexParameterf(GL11.GL_TEXTURE_2D, 34046, anisotropicFiltering);
         checkGlError(230);
      }

      // With maxLevel 0 no level parameters are set, so a single-level texture keeps GL defaults.
      if(maxLevel > 0)
      {
         GL11.glTexParameteri(GL11.GL_TEXTURE_2D, 33085, maxLevel);
         checkGlError(240);
         GL11.glTexParameterf(GL11.GL_TEXTURE_2D, 33082, 0.0F);
         checkGlError(250);
         GL11.glTexParameterf(GL11.GL_TEXTURE_2D, 33083, maxLevel);
         checkGlError(260);
         GL11.glTexParameterf(GL11.GL_TEXTURE_2D, 34049, 0.0F);
         checkGlError(270);
      }

      for(int i1 = 0; i1 <= maxLevel; ++i1)
      {
         // A null buffer lets GL reserve storage without pixels. Each level halves the size: 1024
         // wide with maxLevel 2 gives 1024, 512 and 256.
         GL11.glTexImage2D(GL11.GL_TEXTURE_2D, i1, GL11.GL_RGBA, width >> i1, height >> i1, 0, 32993, 33639, (IntBuffer)null);
         checkGlError(280);
      }

      traceStack.removeLast();
   }

   private static void initReflection()
   {
      // bindTextureMethod is assigned first, so any later call returns at once after the first
      // lookup starts.
      if(bindTextureMethod != null) {
         return;
      }
      try {
         bindTextureMethod = TextureUtil.class.getDeclaredMethod("func_94277_a", Integer.TYPE);
         bindTextureMethod.setAccessible(true);
         glTextureIdField = AbstractTexture.class.getDeclaredField("field_110553_a");
         glTextureIdField.setAccessible(true);
         anisotropicFilteringField = TextureMap.class.getDeclaredField("field_147637_k");
         anisotropicFilteringField.setAccessible(true);
         animatedSprites = TextureMap.class.getDeclaredField("field_94258_i");
         animatedSprites.setAccessible(true);
         mipmapLevelCount = TextureMap.class.getDeclaredField("field_147636_j");
         mipmapLevelCount.setAccessible(true);
         Field field = Stitcher.class.getDeclaredField("field_94319_a");
         field.setAccessible(true);
         iconNameField = TextureAtlasSprite.class.getDeclaredField("field_110984_i");
         iconNameField.setAccessible(true);
         field = TextureAtlasSprite.class.getDeclaredField("field_110982_k");
         field.setAccessible(true);
         textureWidthField = DynamicTexture.class.getDeclaredField("field_94233_j");
         textureWidthField.setAccessible(true);
         textureHeightField = DynamicTexture.class.getDeclaredField("field_94234_k");
         textureHeightField.setAccessible(true);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   private static void checkState(boolean condition, int code)
   {
      // An AssertionError is thrown directly, so checks run whether or not JVM assertions are
      // enabled. The message is the code, "-1" and the trace stack.
      if(!condition)
         throw new AssertionError(code + "-1 " + traceStack);
   }

   static void logPendingGlError()
   {
      // Each glGetError call returns and clears one pending error. Draining one here keeps it out
      // of the next checkGlError.
      int errorCode = GL11.glGetError();
      if(errorCode == 0) {
         return;
      }
      LoadingPlugin.logger.warn("Detected prev. gl error: {} ({}).",
                           errorCode, GLU.gluErrorString(errorCode));
   }

   private static void checkGlError(int line)
   {
      int errorCode = GL11.glGetError();
      // The GL error text is pushed so it shows up in the assertion message if the check fails.
      traceStack.add("GL " + errorCode + " (" + GLU.gluErrorString(errorCode) + ")");
      checkState(errorCode == 0, line);
      traceStack.removeLast();
   }

   // Swaps each atlas with its separate texture and uploads the sprite data collected during the animation update
   static void flushPendingUploads()
   {
      // Exactly two atlas states must be registered before flushing.
      checkState(atlasStates.size() == 2, 10);
      Iterator it = atlasStates.entrySet().iterator();
      while(it.hasNext())
      {
         Map.Entry e = (Map.Entry)it.next();
         TextureMap textureMap = (TextureMap)e.getKey();
         AtlasState state = (AtlasState)e.getValue();
         if(state.pendingUpload) {
            state.pendingUpload = false;
            try {
               if (state.glTextureId < 0) {
                  allocateAtlasTexture(textureMap, state);
               }
               int current = textureMap.func_110552_b();
               // The map takes the second texture's id and the state keeps the map's old one, so
               // the two ids trade places on every flush that uploads.
               glTextureIdField.setInt(textureMap, state.glTextureId);
               state.glTextureId = current;
               logPendingGlError();
               bindTextureMethod.invoke(null, textureMap.func_110552_b());
               checkGlError(11);
               uploading = true;
               // The buffers are uploaded at the region's origin and used size into the texture
               // the map now reports as its own. uploading stops uploadTextureData from mirroring
               // this call.
               TextureUtil.func_147955_a(state.uploadData, state.packer.usedWidth, state.packer.usedHeight,
                       state.origin.x, state.origin.y, false, false);
               checkGlError(12);
               uploading = false;
            } catch (Exception e1) {
               throw new RuntimeException(e1);
            }
         }
      }
   }
}
