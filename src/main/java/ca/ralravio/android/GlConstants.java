/*
 * Holds int constants: SIZE_ values of 1, 3 and every multiple of 8 from 8 to 184, plus attribute,
 * uniform and sampler slot numbers, a program kind, a flag and two zero defaults.
 */
package ca.ralravio.android;

public class GlConstants {
   /**
    * Each SIZE_ name spells out its own value, so changing a value also needs a matching rename.
    */
   public static final int SIZE_1 = 1;
   public static final int SIZE_8 = 8;
   public static final int SIZE_120 = 120;
   public static final int SIZE_104 = 104;
   public static final int SIZE_136 = 136;
   public static final int SIZE_168 = 168;
   public static final int SIZE_40 = 40;
   public static final int SIZE_88 = 88;
   public static final int SIZE_184 = 184;
   public static final int DEFAULT_OFFSET = 0;
   public static final int SIZE_56 = 56;
   public static final int SIZE_128 = 128;
   public static final int SIZE_160 = 160;
   public static final int GL_CULL_FLAG = 514;
   public static final int SIZE_112 = 112;
   public static final int SIZE_96 = 96;
   public static final int SIZE_152 = 152;
   /**
    * SAMPLER_SLOT, POSITION_ATTRIBUTE, MATRIX_UNIFORM and UV_ATTRIBUTE hold the distinct values 4
    * to 7.
    */
   public static final int UV_ATTRIBUTE = 7;
   public static final int SIZE_32 = 32;
   public static final int SIZE_64 = 64;
   public static final int SIZE_176 = 176;
   public static final int SIZE_24 = 24;
   public static final int POSITION_ATTRIBUTE = 5;
   public static final int SIZE_48 = 48;
   public static final int SIZE_3 = 3;
   public static final int SIZE_80 = 80;
   public static final int SIZE_72 = 72;
   public static final int MATRIX_UNIFORM = 6;
   public static final int PROGRAM_KIND_SPRITE = 2;
   public static final int DEFAULT_LOCATION = 0;
   public static final int SIZE_144 = 144;
   public static final int SIZE_16 = 16;
   public static final int SAMPLER_SLOT = 4;
}
