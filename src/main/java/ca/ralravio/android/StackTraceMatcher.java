/*
 * Compares a stack trace against proxy entries through their ste field.
 */
package ca.ralravio.android;

/***
 * 从堆栈底部开始，统计两个堆栈中相同的帧数
 */
public class StackTraceMatcher {

    static int countMatchingFrames(StackTraceElement[] newStackTraceElementArray, StackTraceElementProxy[] stepArray) {
        if (stepArray == null) {
            return 0;
        }
        int count = 0;
        // Both indexes move backward together and stop at the first mismatch or when either array
        // runs out, so lengths 5 and 3 with equal bottoms give 3.
        for (int newIndex = newStackTraceElementArray.length - 1, stepIndex = stepArray.length - 1; newIndex >= 0 && stepIndex >= 0; newIndex--, stepIndex--) {
            if (newStackTraceElementArray[newIndex].equals(stepArray[stepIndex].ste)) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }
}
