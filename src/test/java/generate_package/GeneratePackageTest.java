/*
 * Runs GeneratePackage on the fixed test images, first directly to check the zip and YAML it
 * writes, then on its own thread with a directory blocking the YAML path so the error dialog can
 * be answered through Dialogs. The default time zone and the security manager are JVM-wide, so
 * each test puts back in finally what it changes.
 */
package generate_package;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratePackageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	//A folder "imgs" with two JPEGs that carry DateTimeOriginal, one whose EXIF lacks it and a PNG with no EXIF
	static File images(TemporaryFolder tmp) throws Exception
	{
		File folder = tmp.newFolder("imgs");
		for(String name : new String[] {"cam1.jpg", "cam2.jpg", "nodate.jpg", "blank.png"})
			Files.copy(GeneratePackageTest.class.getResourceAsStream("/images/"+name), new File(folder, name).toPath());
		return folder;
	}

	@Test
	public void runWritesZipAndYamlWithRecordedDates() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); //cam2's time falls in its spring-forward gap
		try
		{
			File parent = images(tmp).getParentFile(), output = tmp.newFolder("out");
			GeneratePackage generator = new GeneratePackage("imgs", "ACR", parent.getPath(), output.getPath());
			generator.run();

			List<String> entries = new ArrayList<String>();
			try(ZipFile zip = new ZipFile(new File(output, "imgs.zip")))
			{
				zip.stream().forEach(e -> entries.add(e.getName()));
			}
			Collections.sort(entries);
			// Every file is packed under the folder name, including the two that have no recorded
			// date.
			assertEquals(Arrays.asList("imgs/blank.png", "imgs/cam1.jpg", "imgs/cam2.jpg", "imgs/nodate.jpg"), entries);

			List<String> lines = Files.readAllLines(new File(output, "imgs.yaml").toPath());
			assertEquals(Arrays.asList("collections:", "- name: imgs", "  project_name: 'ACR'", "  resources_dir: imgs",
					"  deployments: []", "  resources:"), lines.subList(0, 6));
			// The first six lines are the collection header, and only the two JPEGs with
			// DateTimeOriginal get a resource line, so nodate.jpg and blank.png are absent here
			// though present in the zip.
			List<String> resources = new ArrayList<String>(lines.subList(6, lines.size()));
			Collections.sort(resources); //listFiles gives no fixed order
			// Both expected times end in +00:00 even though the default zone is New York,
			// including cam2's 02:30.
			assertEquals(Arrays.asList("  - {name: cam1, file: cam1.jpg, date_recorded: '2024-06-01 08:15:30+00:00'}",
					"  - {name: cam2, file: cam2.jpg, date_recorded: '2024-03-10 02:30:00+00:00'}"), resources);
			assertEquals(360, generator.getStatus());
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void runTellsWhenTheFilesCannotBeWritten() throws Exception
	{
		File parent = images(tmp).getParentFile(), output = tmp.newFolder("out");
		new File(output, "imgs.yaml").mkdir(); //Stands where the YAML file goes
		// checkPermission allows everything, which also lets the finally block remove this manager
		// again.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new SecurityException(); //Keeps the test's JVM running
			}
		});
		try
		{
			// The run gets its own thread so the test thread stays free to find and answer the
			// dialog, and join then waits for the run to end after OK is pressed.
			Thread run = new Thread(new GeneratePackage("imgs", "ACR", parent.getPath(), output.getPath()));
			run.start();
			Dialogs.answer("The files could not be created.", "OK");
			run.join();
		}
		finally
		{
			System.setSecurityManager(null);
		}
	}
}
