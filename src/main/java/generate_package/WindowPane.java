/*
 * Swing window that collects an image folder, an output folder and a project acronym, then runs
 * GeneratePackage on its own thread while a second thread polls its status once a second. The
 * polled status drives both the filled width of a 360-pixel progress bar and the heading above it;
 * GeneratePackage sets status to 120, 240 and 360 as the zip, the metadata and the YAML text
 * finish. The submit button's label ("Submit" or "Cancel") is the shared state that tells the
 * painter whether to draw the bar and tells the handler whether a click starts or cancels a run.
 * Cancelling sets the generator's stop flag and interrupts the polling thread.
 */
package generate_package;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.activation.MimetypesFileTypeMap;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WindowPane extends JPanel implements ActionListener {
	
	private JFrame myFrame;
	private JPanel myPanel;
	private Container contentPane;
	private JTextField filetext, outputtext, acronym; //Text boxes
	private JButton button1, button2, submit_button; //Buttons
	/**
	 * They start empty so that Submit's isEmpty checks catch a folder or acronym that was never
	 * chosen.
	 */
	private String filepath = "", name = "", outputpath = "", stringacronym = ""; //String variables to store info in
	private Image logo = null; //Logo image
	/**
	 * Copied straight from the generator's status, so one status unit fills one pixel of the
	 * 360-pixel bar.
	 */
	private int width; //Status of progress bar
	private String currenttext = ""; //What heading progress bar is on
	private Thread generatorThread = null, progressThread = null; //Threads for generating files and animating progress bar
	private GeneratePackage generator;
	
	//Constructor for panel
	public WindowPane(final JFrame myFrame) {  

		try {
			// The logo is loaded from the classpath; if reading fails, logo stays null.
			logo = ImageIO.read(getClass().getResource("/images/logo.png"));
		} catch (IOException e1) {
		}
		
		this.myFrame = myFrame;
		
		//Anonymous panel that draws the logo and the progress bar
		myPanel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				
				g.drawImage(logo, 40, 160, null);
				
				//Draw progress bar if submit button is set to Cancel (since progress bar is initialized)
				if(submit_button.getText().equals("Cancel"))
				{
					//Draw heading
					g.drawString(currenttext, 120, 140);
					
					//Draw progress bar
					g.drawRect(120, 140, 360, 10);
					g.setColor(Color.WHITE);
					g.fillRect(120, 140, 360, 10);
					g.drawRect(120, 140, width, 10);
					g.setColor(new Color(23,89,133)); //Theme blue
					g.fillRect(120, 140, width, 10);
				}
			}
		};
		myPanel.setSize(myFrame.getSize());
		contentPane = myFrame.getContentPane();
		
		//Add labels, buttons and text boxes to window
		JLabel instructions1 = new JLabel("Choose a folder of game camera images:  ");
		myPanel.add(instructions1);
		filetext = new JTextField(20);
		myPanel.add(filetext);
		button1 = new JButton("Browse");
		button1.setBackground(new Color(23,89,133));
		button1.setForeground(Color.white);
		button1.addActionListener(this);
		myPanel.add(button1);

		JLabel instructions2 = new JLabel("Choose a folder to store the output files in:");
		myPanel.add(instructions2);
		outputtext = new JTextField(20);
		myPanel.add(outputtext);
		button2 = new JButton("Browse");
		button2.setBackground(new Color(23,89,133));
		button2.setForeground(Color.white);
		button2.addActionListener(this);
		myPanel.add(button2);

		JLabel instructions3 = new JLabel("Enter the acronym of the associated research project:");
		myPanel.add(instructions3);
		acronym = new JTextField(20);
		myPanel.add(acronym);

		submit_button = new JButton("Submit");
		submit_button.setBackground(new Color(23,89,133));
		submit_button.setForeground(Color.white);
		submit_button.addActionListener(this);
		myPanel.add(submit_button);

		//Set panel visible
		myPanel.repaint();
		myPanel.setVisible(true);
		
		contentPane.add(myPanel);
	}
	public Dimension getPreferredSize() {
		return new Dimension(500, 600);
	}
	public void actionPerformed(ActionEvent event)
	{
		final JFrame frame = new JFrame();
		
		if(event.getSource().equals(button1)&& button1.isEnabled()) //Input browse button pressed
		{
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.showOpenDialog(fc);
			
			try{
				// The path is split into parent and folder name; GeneratePackage joins them back
				// with "/" and the UI joins them with File.separator.
				name = fc.getSelectedFile().getName();
				filepath = fc.getCurrentDirectory().toString();
				filetext.setText(filepath+File.separator+name);
				
				File folder = new File(filepath+File.separator+name);
				File[] listOfFiles = folder.listFiles();
				// An empty folder or one with no images only warns; Submit is not blocked, since
				// only filepath being set is checked.
				if(listOfFiles.length==0)
				{
					JOptionPane.showMessageDialog(frame,"The specified folder is empty.");
				}
				int count = 0;
				for(int i=0;i<listOfFiles.length;i++)
				{
					// Uses the same MIME-type test as the zip step, so count matches how many
					// files would go into the zip.
					String mimetype = new MimetypesFileTypeMap().getContentType(listOfFiles[i]); //Check if file is an image
				    String type = mimetype.split("/")[0];
				    if (type.equals("image"))
				        count++;
				}
				if(count==0)
				{
					JOptionPane.showMessageDialog(frame,"The specified folder has no images.");
				}
				
			}
			catch(NullPointerException e){
				//Dispatch a window closing event
				frame.dispatchEvent(new WindowEvent(myFrame, WindowEvent.WINDOW_CLOSING));
			}
		}
		else if(event.getSource().equals(button2)&& button2.isEnabled()) //Output browse button pressed
		{
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.showOpenDialog(fc);
            // Cleared first so that a cancelled chooser leaves outputpath empty and Submit refuses
            // to start.
            outputpath="";
            try{
			outputpath = fc.getCurrentDirectory().toString()+File.separator+fc.getSelectedFile().getName();
			outputtext.setText(outputpath);
            }
            catch(NullPointerException e){
				//Dispatch a window closing event
				frame.dispatchEvent(new WindowEvent(myFrame, WindowEvent.WINDOW_CLOSING));
			}
		}
		else if(event.getSource().equals(submit_button)) //Submit button pressed
		{
			if(submit_button.getText().equals("Submit")) //Begin
			{
				// Buttons are switched to the running state before validation, and each failed
				// check below restores them before returning.
				submit_button.setText("Cancel");
				button1.setEnabled(false);
				button2.setEnabled(false);
				stringacronym = acronym.getText();
				if(filepath.isEmpty())
				{
					JOptionPane.showMessageDialog(frame,"A folder of images must be specified.");
					submit_button.setText("Submit");
					button1.setEnabled(true);
					button2.setEnabled(true);
					return;
				}
				if(outputpath.isEmpty())
				{
					JOptionPane.showMessageDialog(frame,"An output folder must be specified.");
					submit_button.setText("Submit");
					button1.setEnabled(true);
					button2.setEnabled(true);
					return;
				}
				if(stringacronym.isEmpty())
				{
					JOptionPane.showMessageDialog(frame,"An acronym must be specified.");
					submit_button.setText("Submit");
					button1.setEnabled(true);
					button2.setEnabled(true);
					return;
				}
				
				
				// The generator receives the parent directory and folder name separately, as
				// stored by the first Browse handler.
				generator = new GeneratePackage(name,stringacronym, filepath, outputpath);
				generatorThread = new Thread(generator);
				
				//Anonymous class for progress bar changing
				progressThread = new Thread() {
					public void run() {
						currenttext = "Generating zip file...";
						myPanel.repaint();
						// The loop ends either when status reaches 360 or when cancelling
						// interrupts this thread.
						while (!isInterrupted()) {
							  width = generator.getStatus();
							  myPanel.repaint();
							  // Headings change when a poll sees the exact value a phase sets on
							  // finishing: 120 after the zip, 240 after the metadata.
							  if(generator.getStatus()==120)
							  {
								  currenttext = "Generating data...";
							  }
							  else if(generator.getStatus()==240)
							  {
								  currenttext = "Writing YAML file...";
							  }
							  else if(generator.getStatus()==360)
								  break;
							  
							  try {
								  Thread.sleep(1000);
							  } catch (InterruptedException e) {
								  return;
							  }
						}
						// Cancelling interrupts the thread, which returns from sleep or here.
						if(isInterrupted())
							return;
						// Only reached after the 360 break, so the bar is forced full before the
						// success message.
						width=360;
						currenttext = "Complete.";
						myPanel.repaint();
						// Buttons are re-enabled only after this dialog is dismissed, because
						// showMessageDialog blocks until then.
						JOptionPane.showMessageDialog(frame,"Your files have been successfully created.");
						button1.setEnabled(true);
						button2.setEnabled(true);
						submit_button.setText("Submit");
						myPanel.repaint();
					}
				};
				generatorThread.start();
				progressThread.start();
			}
			else //Cancel
			{
				Object[] options = {"Yes, I'm sure","No, do not cancel"};
				int option = JOptionPane.showOptionDialog(frame, "Are you sure you would like to cancel? All progress will be lost.", "Cancel?",  
				    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,options, options[1]);
				if(option==0)
				{
					// stop only sets a flag that the generator checks after each file or step, so
					// it may finish its current file before returning.
					generator.stop();
					progressThread.interrupt();
					// Resetting width empties the bar, and the "Submit" label hides it at the next
					// repaint.
					width=0;
					button1.setEnabled(true);
					button2.setEnabled(true);
					submit_button.setText("Submit");
					myPanel.repaint();
				}
			}
		}
	}
	/**
	 * Builds the 600 by 450 window; the panel adds its own controls to the frame's content pane in
	 * its constructor.
	 */
	public static void main(String args[]) { 
		JFrame frame = new JFrame();
		frame.setSize(600, 450);
		WindowPane mypane = new WindowPane(frame);
		mypane.repaint();
		frame.add(mypane);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
