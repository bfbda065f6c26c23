package ca.ralravio.android;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

@Metadata(
   bv = {1, 0, 3},
   d1 = {"\u0000\"\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0000\n\u0002\u0010\b\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\b\n\u0002\u0010\u0011\n\u0002\b\f\b&\u0018\u0000*\b\b\u0000\u0010\u0002*\u00020\u00012\u00020\u0001B\u000f\u0012\u0006\u0010\u0017\u001a\u00020\u0003¢\u0006\u0004\b\u001b\u0010\u0019J\u0013\u0010\u0004\u001a\u00020\u0003*\u00028\u0000H$¢\u0006\u0004\b\u0004\u0010\u0005J\u0015\u0010\b\u001a\u00020\u00072\u0006\u0010\u0006\u001a\u00028\u0000¢\u0006\u0004\b\b\u0010\tJ\u000f\u0010\n\u001a\u00020\u0003H\u0004¢\u0006\u0004\b\n\u0010\u000bJ\u001f\u0010\u000e\u001a\u00028\u00002\u0006\u0010\f\u001a\u00028\u00002\u0006\u0010\r\u001a\u00028\u0000H\u0004¢\u0006\u0004\b\u000e\u0010\u000fR$\u0010\u0015\u001a\n\u0012\u0006\u0012\u0004\u0018\u00018\u00000\u00108\u0002@\u0002X\u0082\u0004¢\u0006\f\n\u0004\b\u0011\u0010\u0012\u0012\u0004\b\u0013\u0010\u0014R\u0016\u0010\u0017\u001a\u00020\u00038\u0002@\u0002X\u0082\u0004¢\u0006\u0006\n\u0004\b\u0004\u0010\u0016R\"\u0010\u001a\u001a\u00020\u00038\u0004@\u0004X\u0084\u000e¢\u0006\u0012\n\u0004\b\b\u0010\u0016\u001a\u0004\b\u0011\u0010\u000b\"\u0004\b\u0018\u0010\u0019¨\u0006\u001c"},
   d2 = {"Lca/ralravio/android/OOOOOOOO00OOO00000OO0OO00O0OOOO0OO0OO;", "", "T", "", "OOO0O0OO00OOOOO00OOOOOOO0OOOO0OOOO000", "(Ljava/lang/Object;)I", "spreadArgument", "Lca/ralravio/android/O0O00O0OO00O0O000O0OOOO0O00OO0O000O00;", "O0O0OO00OOOOO00O00OOO00OO0OOOOO0OO000", "(Ljava/lang/Object;)V", "OOO0O00OO0OO00O0O00O0O0O000000OO0OOO0", "()I", "values", "result", "OOO0OOO00OO0OO0O000O000OO00O0O0O0O00O", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", "", "OO0O00000O0OOOOOO0OOO0O00OOO0O0OO0OO0", "[Ljava/lang/Object;", "spreads$annotations", "()V", "spreads", "I", "size", "O0000O0OO0OO00O0000OO000O0OO0OO0000OO", "(I)V", "position", "<init>", "kotlin-stdlib"},
   k = 1,
   mv = {1, 4, 0}
)
public abstract class SpreadBuilder<T> {
   private int size;
   private final T[] spreads;
   private final int capacity;

   public SpreadBuilder(int capacity) {
      this.capacity = capacity;
      this.spreads = (T[]) new Object[capacity];
   }

   protected final void setSize(int position) {
      this.size = position;
   }

   public final void addSpread(@NotNull T spreadArgument) {
      Intrinsics.checkNotNullParameter(spreadArgument, "spreadArgument");
      this.spreads[this.size++] = spreadArgument;
   }

   protected final int getSize() {
      return this.size;
   }

   protected final int totalSize() {
      int count = this.capacity - 1;
      int total = 0;
      if (count >= 0) {
         int index = 0;

         do {
            T spread = this.spreads[index];
            // an empty slot stands for a single plain value
            total += spread != null ? sizeOf(spread) : 1;
            if (index == count) {
               break;
            }

            ++index;
         } while(true);
      }

      return total;
   }

   @NotNull
   protected final T toArray(@NotNull T values, @NotNull T result) {
      Intrinsics.checkNotNullParameter(values, "values");
      Intrinsics.checkNotNullParameter(result, "result");
      int index = this.capacity - 1;
      int copyFrom = 0;
      int outIndex = 0;
      if (index >= 0) {
         copyFrom = 0;
         int rangeEnd = 0;

         do {
            T spread = this.spreads[rangeEnd];
            if (spread != null) {
               if (copyFrom < rangeEnd) {
                  int count = rangeEnd - copyFrom;
                  System.arraycopy(values, copyFrom, result, outIndex, count);
                  outIndex += count;
               }

               int spreadSize = sizeOf(spread);
               System.arraycopy(spread, 0, result, outIndex, spreadSize);
               outIndex += spreadSize;
               copyFrom = rangeEnd + 1;
            }

            if (rangeEnd == index) {
               break;
            }

            ++rangeEnd;
         } while(true);
      }

      if (copyFrom < this.capacity) {
         System.arraycopy(values, copyFrom, result, outIndex, this.capacity - copyFrom);
      }

      return result;
   }

   protected abstract int sizeOf(@NotNull T spread);
}
