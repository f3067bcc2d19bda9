package vrcc.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import vrcc.engine.TestPhone;

/**
 * Finds components the way a user sees them, and runs actions on the event thread.
 */
public class SwingFinder {
	@SuppressWarnings("unchecked")
	public static <T> T find(Component root, Class<T> type, Predicate<T> test) {
		if (type.isInstance(root) && test.test((T) root))
			return (T) root;
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
				: root instanceof Container ? ((Container) root).getComponents() : new Component[0];
		for (Component child: children) {
			T found = find(child, type, test);
			if (found != null)
				return found;
		}
		return null;
	}
	
	/** In every window now open, the last opened first. */
	public static <T> T findOpen(Class<T> type, Predicate<T> test) {
		Window[] windows = Window.getWindows();
		for (int i = windows.length - 1; i >= 0; i--) {
			T found = windows[i].isShowing() ? find(windows[i], type, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}
	
	public static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}
	
	/**
	 * Waits until the thread that shows a modal dialog waits inside it: a dialog answered or closed
	 * before then is hidden, yet leaves that thread waiting for good.
	 */
	public static void awaitModalWait() {
		TestPhone.await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey().getState() == Thread.State.WAITING
				&& Arrays.stream(thread.getValue()).anyMatch(call -> call.getClassName().equals("java.awt.WaitDispatchSupport") && call.getMethodName().equals("enter"))), "the dialog's modal wait");
	}
}
