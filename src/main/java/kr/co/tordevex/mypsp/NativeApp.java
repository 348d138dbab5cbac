package kr.co.tordevex.mypsp;

/**
 * JNI binding of the emulator core (library "mypsp_jni"). The library is loaded by the static
 * block of MainActivity, so touching MainActivity.libraryLoaded first makes sure it is in.
 */
public class NativeApp {
	// 게임 경로를 코어에 넘긴다 (NativeActivity)
	public static native void init(String gamePath);

	// 키 입력. deviceId 10 = 화면 컨트롤, keyCode = KeyEvent.KEYCODE_*
	public static native boolean keyDown(int deviceId, int keyCode, boolean isRepeat);
	public static native boolean keyUp(int deviceId, int keyCode);

	// 아날로그 축. axisIds[i] 의 값은 values[i] (-1..1), 앞의 count 개만 쓴다
	public static native void joystickAxis(int deviceId, int[] axisIds, float[] values, int count);

	// 게임 아이콘(PNG 등 이미지 바이트), 없으면 null
	public static native byte[] queryGameIcon(String path);
}
