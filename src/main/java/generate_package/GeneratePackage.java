package generate_package;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.MimetypesFileTypeMap;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Builds a zip of the images, collects their EXIF capture dates and writes a YAML description.
 * Status runs 0..360 in three 120-wide phases (zip, data, YAML) that the progress bar draws as
 * pixel width.
 */
public class GeneratePackage implements Runnable {

	private LinkedHashMap<String,Object> collection_def;
	private LinkedHashMap<String, ArrayList<LinkedHashMap<String,Object>>> data_dict;
	private ArrayList<LinkedHashMap<String,String>> resources;
	private String name;
	private String filepath;
    private String outputpath;
	private String acronym;
	private volatile int status = 0;
	private volatile boolean interrupted = false;
	
	public GeneratePackage(String name, String acronym, String filepath,String outputpath)
	{
		this.acronym = acronym; this.name = name; this.filepath = filepath; this.outputpath = outputpath;

		//Set up top level map to write to yaml
		this.collection_def = new LinkedHashMap<String,Object>();
		collection_def.put("name",name);
		// Quoted so the YAML value stays a string even when the acronym looks like a number or
		// boolean.
		collection_def.put("project_name","'"+acronym+"'");
		collection_def.put("resources_dir",name);
		collection_def.put("deployments",new ArrayList<LinkedHashMap<String,Object>>());
		this.data_dict = new LinkedHashMap<String,ArrayList<LinkedHashMap<String,Object>>>(); //To hold which root thing (collection) to write to
		ArrayList<LinkedHashMap<String,Object>> collection_obj = new ArrayList<LinkedHashMap<String,Object>>();
		collection_obj.add(collection_def);
		data_dict.put("collections",collection_obj);
	}
	
	/**
	 * Reads EXIF metadata from every file in the folder and builds one resource map per image. Any
	 * file the reader cannot parse ends the whole program.
	 */
	public void generateData(String filepath, String name) throws FileNotFoundException {

		JFrame frame = new JFrame();
		
		//Set up resources list
		this.resources = new ArrayList<LinkedHashMap<String,String>>();
		
		//Set up folder of files and check if properly formatted
		File folder = new File(filepath+"/"+name);
		File[] listOfFiles = folder.listFiles();
		if(listOfFiles==null)
		{
			JOptionPane.showMessageDialog(frame,"The specified folder could not be found.");
			System.exit(1);
		}
		
		// Read in UTC, so the recorded time is kept as it is under the +00:00 label below.
		TimeZone utc = TimeZone.getTimeZone("UTC");
		for(int i=0;i<listOfFiles.length;i++)
		{
			//For each file, get metadata
			Metadata metadata = null;
			try {
				metadata = ImageMetadataReader.readMetadata(listOfFiles[i]);
			} catch (ImageProcessingException | IOException e) {
				JOptionPane.showMessageDialog(frame,"The specified files were of an incompatible format.");
				System.exit(1);
			}
			Directory directory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			Date recorded = directory==null ? null : directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL, utc);
			// Files without an EXIF SubIFD directory or a readable original date are skipped silently
			// and add no progress.
			if(recorded!=null) //For each image, save metadata
			{
				//Set up the metadata map
				LinkedHashMap<String,String> resource_def = new LinkedHashMap<String,String>();
				// This is the name up to the first dot, so "IMG.0001.jpg" gives "IMG".
				resource_def.put("name", listOfFiles[i].getName().split("\\.", 2)[0]);
				resource_def.put("file",listOfFiles[i].getName());
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
				df.setTimeZone(utc);
				resource_def.put("date_recorded",df.format(recorded)+"+00:00");
				
				resources.add(resource_def); //Add image metadata map to resources
				
				//Account for progress bar accordingly
				status += 120/listOfFiles.length;
				if(interrupted)
					return;
				try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
			}
		}
		
		// Resources are only attached if the loop finishes; an early return leaves collection_def
		// without "resources".
		collection_def.put("resources", resources); //Once all have been saved, update the collection_def map with the resources

		status=240;
	}
	
	//Create zipfile from images in a folder
	public void generateZip(String filepath, String name, String outputpath) throws IOException {
		JFrame frame = new JFrame();
		
		File f = new File(outputpath+"/"+name+".zip"); //Create file strucutre
		byte[] buf = new byte[1024];
		ZipOutputStream out = null;
	    try {
			out = new ZipOutputStream(new FileOutputStream(f));
		} catch (FileNotFoundException e1) {
			JOptionPane.showMessageDialog(frame,"The specified folder could not be found.");
			System.exit(1);
		}
		
		//Iterate through the files
		File folder = new File(filepath+"/"+name);
		File[] listOfFiles = folder.listFiles();	
		for(int i=0;i<listOfFiles.length;i++)
		{
	        FileInputStream in = null;
		    try {
				in = new FileInputStream(listOfFiles[i].toString()); //Open one file
			} catch (FileNotFoundException e1) {
				JOptionPane.showMessageDialog(frame,"The specified folder could not be found.");
				System.exit(1);
			}
		    
			//Check if file is an image
			String mimetype = new MimetypesFileTypeMap().getContentType(listOfFiles[i]); //Check if file is an image
		    // Files with unknown extensions map to a default non-image type, so they are skipped
		    // here.
		    String type = mimetype.split("/")[0];
		    if (!type.equals("image"))
		    {
		        in.close();
		        continue;
		    }

		    //Add file to zip
			ZipEntry e = new ZipEntry(name+"/"+listOfFiles[i].getName());
			out.putNextEntry(e);

			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.closeEntry();
			in.close();
			
			//Account for progress bar accordingly
			status += 120/listOfFiles.length;
			if(interrupted)
			{
				out.close();
				return;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				return;
			}
		}
		
		out.close();
		// Marks the end of the zip phase exactly; the progress thread waits for equality with 120.
		status=120;
	}
	
	@Override
	public String toString()
	{
		//Prepare returnString output and get keys (prefixes) for higher levels of information
		Object[] data_keys = data_dict.keySet().toArray();
		// Only the first data_dict key is emitted; the layout relies on "collections" being its
		// only key.
		String returnString = data_keys[0]+":\n- ";
		
		Object[] collection_keys = collection_def.keySet().toArray(); //Get keys
		// Assumes "resources" was the last key put into collection_def, which only holds once
		// generateData finishes the loop.
		for(int i=0;i<collection_keys.length-1;i++)
		{
			//Add all keys in collection_def except for the last one ("resources"), which will be handled separately 
			returnString += (i!=0 ? "  " : "")+collection_keys[i]+": "+(collection_def.get(collection_keys[i]))
					+"\n";
			
			//Account for progress bar accordingly
			status += 60/collection_keys.length;
			if(interrupted)
				return "";
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return "";
			}
		}
		
		//Prepare returnString to add resources
		returnString += "  "+collection_keys[collection_keys.length-1]+":\n";
		for(int i=0;i<resources.size();i++)
		{
			//Get keys and begin map
			Object[] resources_def = resources.get(i).keySet().toArray();
			
			returnString += "  - {";
			
			for(int x=0;x<resources_def.length;x++)
			{
				//For each key, write to file in usual format
				//Add single quote for values that are time stamps
				returnString += resources_def[x]+": "+(x==resources_def.length-1 ? "'" : "")
						+resources.get(i).get(resources_def[x])
						+(x==resources_def.length-1 ? "'" : "");
				
				if(x!=resources_def.length-1) //Add comma between key-value pairs
					returnString += ", ";
			}
			returnString += "}\n";
			
			if(i==resources.size()-1) //If on last image, indicate process is complete
				status = 360;
			else //Otherwise, progress on last 1/3 of progress if there are images left to write
				status += 60/resources.size();
			
			if(interrupted)
				return "";
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return "";
			}
		}
		
		//All images written
		status = 360;
		return returnString;
	}

	//Check progress of method
	public int getStatus()
	{
		return status;
	}
	
	public void stop()
	{
		this.interrupted = true;
	}
	
	//Runs the whole generation: zip, metadata, then YAML file
	@Override
	public void run() {
		
		try {
			generateZip(filepath, name, outputpath);
			
			if(interrupted)
				return;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			
			generateData(filepath, name); //Generate metadata
			
			if(interrupted)
				return;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			
			//Write to file
			BufferedWriter writer = new BufferedWriter(new FileWriter(outputpath+"/"+name+".yaml"));
			// toString also advances status and sleeps, so it must run only after generateData.
			writer.write(toString());
			writer.close();
			
			if(interrupted)
				return;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(new JFrame(),"The files could not be created.");
			System.exit(1);
		}
		
	}
}
