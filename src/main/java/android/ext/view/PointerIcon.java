package android.ext.view;

import java.lang.reflect.Method;

/**
 * Hover pointer icon of pen devices: 1 is the default icon, 10 the "more" icon. Devices without
 * that framework call ignore it.
 */
public final class PointerIcon {
	private static Method m_method;

	public static void setPointerIcon(int type) {
		try {
			if (m_method == null)
				m_method = android.view.PointerIcon.class.getMethod("setHoveringSpenIcon", int.class, int.class);
			m_method.invoke(null, type, -1);
		} catch (Throwable e) {
			// not a pen device
		}
	}
}
