/*
 * Drives the form that WindowPane.main shows through its buttons and dialogs as a user would, with
 * Dialogs clicking on the event thread and answering each message. Each test opens a fresh window
 * in start and disposes it in close, and the button and field lists rely on the order the
 * components sit in the frame.
 */
package generate_package;

import static generate_package.Dialogs.answer;
import static generate_package.Dialogs.choose;
import static generate_package.Dialogs.click;
import static generate_package.Dialogs.find;
import static generate_package.Dialogs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WindowPaneTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Frame frame;
	private List<JButton> buttons; //Browse, Browse, Submit
	private List<JTextField> fields; //Images, output, acronym

	@Before
	public void start()
	{
		WindowPane.main(new String[0]);
		// The last showing frame found becomes the window under test.
		for(Frame f : Frame.getFrames())
			if(f.isShowing())
				frame = f;
		buttons = find(frame, JButton.class);
		fields = find(frame, JTextField.class);
	}

	@After
	public void close()
	{
		frame.dispose();
	}

	@Test
	public void startShowsTheForm()
	{
		assertEquals(3, fields.size());
		assertEquals(3, buttons.size());
		assertEquals("Browse", buttons.get(0).getText());
		assertEquals("Browse", buttons.get(1).getText());
		assertEquals("Submit", buttons.get(2).getText());
	}

	//Chooses both folders, types the acronym and presses Submit
	private File submit() throws Exception
	{
		File output = tmp.newFolder("out");
		choose(buttons.get(0), GeneratePackageTest.images(tmp));
		choose(buttons.get(1), output);
		fields.get(2).setText("ACR");
		// Submit is clicked through invokeLater, so this returns while the run may still be going,
		// and callers wait on dialogs or files.
		click(buttons.get(2));
		return output;
	}

	@Test
	public void submitWritesTheFiles() throws Exception
	{
		File output = submit();
		// images(tmp) makes imgs directly under the temporary root, so choosing it fills the first
		// field with that path.
		assertEquals(new File(tmp.getRoot(), "imgs").getPath(), fields.get(0).getText());
		answer("Your files have been successfully created.", "OK");
		// Waiting for the Submit label shows the form has been handed back after the run.
		waitFor(() -> buttons.get(2).getText().equals("Submit"));
		waitFor(new File(output, "imgs.yaml")::isFile);
		assertTrue(new File(output, "imgs.zip").isFile());
	}

	@Test
	public void browseWarnsOfAnEmptyFolder() throws Exception
	{
		choose(buttons.get(0), tmp.newFolder("empty"));
		// An empty folder raises two messages in turn, each answered before the next appears.
		answer("The specified folder is empty.", "OK");
		answer("The specified folder has no images.", "OK");
	}

	@Test
	public void submitNamesTheMissingFieldAndHandsTheFormBack() throws Exception
	{
		// Passing null cancels the chooser, so the images field stays unset.
		choose(buttons.get(0), null);
		click(buttons.get(2));
		// Fields are checked in form order, images, output, then acronym, and each message names
		// the first one still missing.
		answer("A folder of images must be specified.", "OK");
		choose(buttons.get(0), GeneratePackageTest.images(tmp));
		click(buttons.get(2));
		answer("An output folder must be specified.", "OK");
		choose(buttons.get(1), tmp.newFolder("out"));
		click(buttons.get(2));
		answer("An acronym must be specified.", "OK");
		waitFor(() -> buttons.get(2).getText().equals("Submit"));
		assertTrue(buttons.get(0).isEnabled() && buttons.get(1).isEnabled());
	}

	@Test
	public void cancelStopsTheRun() throws Exception
	{
		File output = submit();
		click(buttons.get(2));
		answer("Are you sure you would like to cancel? All progress will be lost.", "Yes, I'm sure");
		waitFor(() -> buttons.get(2).getText().equals("Submit"));
		assertTrue(buttons.get(0).isEnabled() && buttons.get(1).isEnabled());
		Thread.sleep(20000); //Past the time a whole run takes
		// With the run cancelled, no YAML may appear even after the wait.
		assertFalse(new File(output, "imgs.yaml").exists());
	}
}
