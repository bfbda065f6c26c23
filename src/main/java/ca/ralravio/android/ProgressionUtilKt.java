package ca.ralravio.android;

@Metadata(
   bv = {1, 0, 3},
   d1 = "\0 \n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\u0002\b\u0004\n\u0002\u0010\b\n\u0002\b\u0002\n\u0002\u0010\t\n\u0002\b\u0002\u001a*\u0010\u0004\u001a\u00020\u00002\u0006\u0010\u0001\u001a\u00020\u00002\u0006\u0010\u0002\u001a\u00020\u00002\u0006\u0010\u0003\u001a\u00020\0H\u0002\u00f8\u0001\0\u00a2\u0006\u0004\b\u0004\u0010\u0005\u001a*\u0010\u0007\u001a\u00020\u00062\u0006\u0010\u0001\u001a\u00020\u00062\u0006\u0010\u0002\u001a\u00020\u00062\u0006\u0010\u0003\u001a\u00020\u0006H\u0002\u00f8\u0001\0\u00a2\u0006\u0004\b\u0007\u0010\b\u001a*\u0010\r\u001a\u00020\u00002\u0006\u0010\t\u001a\u00020\u00002\u0006\u0010\n\u001a\u00020\u00002\u0006\u0010\f\u001a\u00020\u000bH\u0001\u00f8\u0001\0\u00a2\u0006\u0004\b\r\u0010\u0005\u001a*\u0010\u000f\u001a\u00020\u00062\u0006\u0010\t\u001a\u00020\u00062\u0006\u0010\n\u001a\u00020\u00062\u0006\u0010\f\u001a\u00020\u000eH\u0001\u00f8\u0001\0\u00a2\u0006\u0004\b\u000f\u0010\b\u0082\u0002\u0004\n\u0002\b\u0019\u00a8\u0006\u0010",
   d2 = {"Lca/ralravio/android/O0O0O0OO0OOOOO00OO0000O000O00O0O0O000;", "a", "b", "c", "O0O0OO00OOOOO00O00OOO00OO0OOOOO0OO000", "(III)I", "Lca/ralravio/android/O0O0OOO0OOOOOOO0OOOOO0O0O0000O0000000;", "OO0O00000O0OOOOOO0OOO0O00OOO0O0OO0OO0", "(JJJ)J", "start", "end", "", "step", "O0000O0OO0OO00O0000OO000O0OO0OO0000OO", "", "OOO0O0OO00OOOOO00OOOOOOO0OOOO0OOOO000", "kotlin-stdlib"},
   k = 2,
   mv = {1, 4, 0}
)
public final class ProgressionUtilKt {
   @InlineOnly
   @SinceKotlin(
      version = "1.3"
   )
   public static final int getProgressionLastElement(int start, int end, int step) {
      int comparison;
      int last;
      if(step > 0) {
         comparison = UnsignedKt.uintCompare(start, end);
         last = end;
         if(comparison < 0) {
            last = UInt.constructorImpl(end - differenceModulo(end, start, UInt.constructorImpl(step)));
         }
      } else {
         if(step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
         }

         last = end;
         if(UnsignedKt.uintCompare(start, end) > 0) {
            last = UInt.constructorImpl(end + differenceModulo(start, end, UInt.constructorImpl(-step)));
         }
      }

      return last;
   }

   // (a - b) mod c, all treated as unsigned values
   private static final int differenceModulo(int a, int b, int c) {
      int remainder = UnsignedKt.uintRemainder(a, c);
      b = UnsignedKt.uintRemainder(b, c);
      int comparison = UnsignedKt.uintCompare(remainder, b);
      remainder = UInt.constructorImpl(remainder - b);
      if(comparison < 0) {
         remainder = UInt.constructorImpl(remainder + c);
      }

      return remainder;
   }

   // (a - b) mod c, all treated as unsigned values
   private static final long differenceModuloLong(long a, long b, long c) {
      a = UnsignedKt.ulongRemainder(a, c);
      b = UnsignedKt.ulongRemainder(b, c);
      int comparison = UnsignedKt.ulongCompare(a, b);
      b = ULong.constructorImpl(a - b);
      a = b;
      if(comparison < 0) {
         a = ULong.constructorImpl(b + c);
      }

      return a;
   }

   @InlineOnly
   @SinceKotlin(
      version = "1.3"
   )
   public static final long getProgressionLastElementLong(long start, long end, long step) {
      int comparison;
      long last;
      if(step > 0L) {
         comparison = UnsignedKt.ulongCompare(start, end);
         last = end;
         if(comparison < 0) {
            last = ULong.constructorImpl(end - differenceModuloLong(end, start, ULong.constructorImpl(step)));
         }
      } else {
         if(step >= 0L) {
            throw new IllegalArgumentException("Step is zero.");
         }

         last = end;
         if(UnsignedKt.ulongCompare(start, end) > 0) {
            last = ULong.constructorImpl(end + differenceModuloLong(start, end, ULong.constructorImpl(-step)));
         }
      }

      return last;
   }
}
