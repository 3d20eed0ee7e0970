/*
 * Keeps a checkable action in step with the workbench preference SHOW_MEMORY_MONITOR and applies
 * that value to the active window's heap status display. The constructor takes its checked state
 * from the preference and listens to the preference store, so changes made elsewhere update the
 * check mark. run and widgetDisposed write the preference and then call syncWorkbench(boolean).
 * That method calls showHeapStatus on the window's runtime class by reflection. When showing, it
 * finds the heap status element in the window model and attaches this action as its dispose
 * listener, so closing the widget switches the preference off.
 */
package com.belbelio.streamline.application.actions;

import com.belbelio.streamline.common.CommonPlugin;

import java.lang.reflect.Method;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class MemoryMonitorAction extends Action implements IPropertyChangeListener, DisposeListener {

	public static final String ID = "com.belbelio.streamline.preferences.memory_monitor"; //$NON-NLS-1$

	/**
	 * Reads the shared preference store on every call, so the check state and toggles always
	 * follow the stored value rather than a cached one.
	 */
	private static boolean showMemoryMonitor() {
		return PlatformUI.getPreferenceStore().getBoolean("SHOW_MEMORY_MONITOR"); //$NON-NLS-1$
	}

	public MemoryMonitorAction() {
		super(ActionsMessages.MEMORY_MONITOR);
		setChecked(showMemoryMonitor());
		setId(ID);
		PlatformUI.getPreferenceStore().addPropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("SHOW_MEMORY_MONITOR".equals(event.getProperty())) { //$NON-NLS-1$
			setChecked(showMemoryMonitor());
		}
	}

	@Override
	public void run() {
		// Flips the stored value, not isChecked(); the check mark follows through propertyChange
		// when the store reports the change.
		setShowMemoryMonitor(!showMemoryMonitor());
	}

	public void syncWorkbench() {
		syncWorkbench(showMemoryMonitor());
	}

	@Override
	public void widgetDisposed(DisposeEvent event) {
		// Disposal during workbench shutdown must leave the preference alone; otherwise the
		// monitor would be recorded as hidden on every exit.
		if (!PlatformUI.getWorkbench().isClosing()) {
			setShowMemoryMonitor(false);
		}
	}

	/**
	 * The preference is persisted before the window is changed, so a reflective failure in
	 * syncWorkbench still leaves the stored choice in place.
	 */
	private void setShowMemoryMonitor(boolean show) {
		PlatformUI.getPreferenceStore().setValue("SHOW_MEMORY_MONITOR", show); //$NON-NLS-1$
		syncWorkbench(show);
	}

	private void syncWorkbench(boolean show) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window != null) {
			try {
				// showHeapStatus and getModel are looked up with getDeclaredMethod, which finds
				// only methods declared by the window's concrete class itself, not inherited ones.
				Class<? extends IWorkbenchWindow> windowClass = window.getClass();
				// show/hide
				Method method = windowClass.getDeclaredMethod("showHeapStatus", boolean.class); //$NON-NLS-1$
				if (method != null) {
					method.invoke(window, show);
					// set listener
					if (show) {
						method = windowClass.getDeclaredMethod("getModel"); //$NON-NLS-1$
						if (method != null) {
							MWindow model = (MWindow) method.invoke(window);
							EModelService modelService = window.getService(EModelService.class);
							MUIElement element = modelService.find("org.eclipse.ui.HeapStatus", model); //$NON-NLS-1$
							if (element != null) {
								Object widget = element.getWidget();
								if (widget instanceof Composite) {
									Composite composite = (Composite) widget;
									// Removing before adding keeps repeated shows from registering
									// this listener more than once on the same composite, which
									// would run widgetDisposed several times.
									composite.removeDisposeListener(this);
									composite.addDisposeListener(this);
								}
							}
						}
					}
				}
			} catch (Exception exception) {
				// Any reflective failure, such as a missing method or an invocation error, is only
				// logged; the preference keeps the value already written.
				CommonPlugin.error(exception);
			}
		}
	}

}
