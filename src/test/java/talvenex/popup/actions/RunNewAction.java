// Stands in for the Eclipse workbench, which is not served here: it does the workbench's part of
// the popup action on one .bpel file and no more. The argument is that file's workspace path,
// for instance Proj/order.bpel.
package talvenex.popup.actions;

import org.eclipse.jface.viewers.StructuredSelection;

public class RunNewAction {

    public static void main(String[] args) {
        NewAction action = new NewAction();
        // There is no workbench part or IAction to pass here, so both are null.
        action.setActivePart(null, null);
        // The selection of a workspace file prints as [L/<project>/<path>]
        action.selectionChanged(null, new StructuredSelection("L/" + args[0]));
        action.run(null);
    }
}
