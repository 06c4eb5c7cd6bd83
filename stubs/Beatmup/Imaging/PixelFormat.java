// Stand-in for the imaging and rendering library: pixel format tags of bitmaps.
package Beatmup.Imaging;

public enum PixelFormat {
    TripleByte, QuadByte, BinaryMask, QuaternaryMask, HexMask
}
