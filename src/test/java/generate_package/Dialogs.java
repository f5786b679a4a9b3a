package generate_package;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Works the windows that WindowPane opens from the test thread, as a user would. Buttons are
 * clicked on the event thread, so the modal dialogs they open block only that thread.
 */
class Dialogs
{
	/**
	 * Limit in milliseconds for every waitFor, so 60000 gives one minute
	 */
	private static final long TIMEOUT = 60000;

	//Waits until the condition holds
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis()+TIMEOUT;
		while(!condition.getAsBoolean())
		{
			// The deadline is checked only after a false result, so a condition that already holds
			// returns at once
			assertTrue("timed out", System.currentTimeMillis()<end);
			Thread.sleep(100);
		}
	}

	//All components of a type inside a container
	static <T extends Component> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// Goes depth first in component order, so a match comes before the matches nested inside
		// it
		for(Component c : container.getComponents())
		{
			if(type.isInstance(c))
				found.add(type.cast(c));
			if(c instanceof Container)
				found.addAll(find((Container)c, type));
		}
		return found;
	}

	//Waits for a showing dialog that holds a component of the type
	static <T extends Component> T showing(Class<T> type) throws InterruptedException
	{
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor(() -> {
			// Every showing JDialog is searched and the last match is kept; once set, the match
			// stays even if its dialog closes
			for(Window w : Window.getWindows())
				if(w instanceof JDialog && w.isShowing())
					for(T t : find(w, type))
						found.set(t);
			return found.get()!=null;
		});
		return found.get();
	}

	static void click(AbstractButton button)
	{
		// invokeLater rather than invokeAndWait, since a modal dialog opened by the click blocks
		// the event thread and would block the test thread with it
		SwingUtilities.invokeLater(button::doClick);
	}

	//Presses Browse and chooses the folder in the file chooser it opens, or cancels it for null
	static void choose(AbstractButton browse, File folder) throws Exception
	{
		click(browse);
		JFileChooser chooser = showing(JFileChooser.class);
		// The chooser is worked on the event thread, as Swing requires
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(folder);
			if(folder==null)
				chooser.cancelSelection();
			else
				chooser.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> {}); //Lets the Browse handler finish
	}

	//Waits for the message and presses the named button under it
	static void answer(String message, String button) throws Exception
	{
		JOptionPane pane = showing(JOptionPane.class);
		assertEquals(message, pane.getMessage());
		// Every button with that text is clicked; with none, the pane stays up and the wait below
		// times out
		for(JButton b : find(pane, JButton.class))
			if(b.getText().equals(button))
				click(b);
		// Waiting for it to close keeps the next answer from finding this pane again
		waitFor(() -> !pane.isShowing());
	}
}
