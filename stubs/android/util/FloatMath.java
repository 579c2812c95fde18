package android.util;

/**
 * Stand-in for the SDK's FloatMath, which later SDKs dropped: the float forms of Math's functions
 * that the project calls.
 */
public class FloatMath {
	public static float sin(float angle) { return (float) Math.sin(angle); }
	public static float cos(float angle) { return (float) Math.cos(angle); }
	public static float sqrt(float value) { return (float) Math.sqrt(value); }
}
