/*
 * Provides a popup-menu action that flips a per-instance flag between 0 and 1 on each run and
 * shows an information dialog naming the new state.
 */
package garlavia;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

	/**
	 * Designed to make an menu item in eclipse to toggle the CppTesk highlighting
	**/
	public class PopupMenuActionDelegate implements IObjectActionDelegate {
	
		/**
		 * Starts at 0, so the first run reports that highlighting is enabled. The flag lives only
		 * in this delegate object.
		 */
		int toggleState=0;
	
		String togglehigh;
		/**
		 * Constructor for PopupMenuActionDelegate.
		 */
		public PopupMenuActionDelegate() {
			super();
		}
	
		/**
		 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
		 */
		public void setActivePart(IAction action, IWorkbenchPart targetPart) {
			
		}
	
		/**
		 * @see IActionDelegate#run(IAction)
		 */
		public void run(IAction action) {
			
			if (toggleState==1){
				toggleState=0;
				togglehigh="CppTESK highlighting disabled!";
			}
			else {
				toggleState=1;
				togglehigh="CppTESK highlighting enabled!";
			}
			// The dialog is parented to the active workbench window's shell, so run must be called
			// on the UI thread.
			MessageDialog.openInformation(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"CppTESK Highlighting",
				togglehigh
				);
		}
	
		/**
		 * @see IActionDelegate#selectionChanged(IAction, ISelection)
		 */
		public void selectionChanged(IAction action, ISelection selection) {
		}
	
	}
