/*
 * Holds one stitched atlas: full size from sizePacker, the animated region's packer and origin,
 * per-mip-level pixel buffers, a GL texture id (-1 when none) and an upload flag.
 */
package miteren;

import java.awt.Point;

final class AtlasState
{
   final int textureType;

   final int width;

   final int height;

   final SpriteAtlasPacker packer;

   final Point origin;

   final int[][] uploadData;

   int glTextureId = -1;

   boolean pendingUpload;

   AtlasState(int textureType, SpriteAtlasPacker sizePacker, SpriteAtlasPacker packer, Point origin, int[][] uploadData)
   {
      this.textureType = textureType;
      // The width and height are the whole atlas's, taken from sizePacker, while packer keeps only
      // the animated region's size.
      width = sizePacker.usedWidth;
      height = sizePacker.usedHeight;
      this.packer = packer;
      this.origin = origin;
      this.uploadData = uploadData;
   }
}
