/*
 * Static helpers for the app's tour storage, network checks and image downloads. Tour files live
 * under rootDir(), in one folder per tour id with one subfolder per waypoint id. The local*
 * methods map a remote URL onto that layout by its last path segment and report null when the file
 * is absent. Image loaders open a URL or file stream and decode it, printing any exception and
 * returning null instead. deleteATour removes a tour's database rows through DBAdapter and then
 * its folder, and unzip extracts an archive stream into a folder, skipping entries that resolve
 * outside it.
 */
package com.zenteto.donegal.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.zenteto.donegal.R;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.Tour;
import com.zenteto.donegal.model.Waypoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utility {
	
	/**
	 * Works depth-first, deleting children before their directory; it returns false at the first
	 * child that cannot be deleted and leaves the remaining entries in place. A plain file is
	 * simply deleted.
	 */
	static public boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	static public void deleteDirBeforeUpload(String path){
		File dir = new File(path);
		if (dir.exists())
			deleteDir(dir);
	}
	
	public static Drawable loadImageFromWebOperations(String url) {
		Drawable d = null; 
		try {
		  // Only literal spaces are escaped, so "a b.png" becomes "a%20b.png"; other characters
		  // pass through as they are.
		  url = url.replaceAll(" ", "%20");
		  InputStream is = (InputStream) new java.net.URL(url).getContent();
		  d = Drawable.createFromStream(is, "src name");	
		  is.close();
		} catch (Exception e) {
		  System.out.println("Exc=" + e);
		}
		
		return d;
	}
	
	public static Drawable loadImageFromFile(File f) {
		Drawable d = null; 
		try {
		  FileInputStream fis = new FileInputStream(f);
		  d = Drawable.createFromStream(fis, "src name");	
		  fis.close();
		} catch (Exception e) {
		  System.out.println("Exc=" + e);
		}
		
		return d;
	}
	
	/*******************************************************
	 * Spaces in the url are escaped before it is converted
	 * to a URL object
	*******************************************************/
	public static Bitmap loadBitmapImageFromWebOperations(String url) {
		Bitmap d = null; 
		
		try {
		  url = url.replaceAll(" ", "%20");
		  InputStream is = (InputStream) new java.net.URL(url).getContent();
		  d= BitmapFactory.decodeStream(is);
		  is.close();
		} catch (Exception e) {
		  System.out.println("Exc=" + e);
		}
		
		return d;
	}
	//Download image and save locally then return Bitmap
	public static Bitmap loadBitmapImageFromWebOperationsSave(String url, String filepath, String tourid) {
		Bitmap d = null; 
		File file;
		try {
			file = new File(filepath);
			String rootPathDir = rootDir();
			File fdir= new File(rootPathDir + tourid);
			if(!fdir.exists() )
				fdir.mkdirs();			
				
			
			url = url.replaceAll(" ", "%20");
			InputStream is = (InputStream) new java.net.URL(url).getContent();
			
			// read the file from server.
			FileOutputStream fos = new FileOutputStream(filepath);
			byte[] buf = new byte[1024];
			long total = 0;
			int read;
			// Copies in 1024-byte chunks and stops when read returns -1 at end of stream (or 0).
			while ((read = is.read(buf)) > 0) {
				total += read;
				// Write to the file in the sdcard 
				fos.write(buf, 0, read);
			}
			fos.flush();
			fos.close();
			is.close();
			d = loadBitmapImageFromFile(file);
		} catch (Exception e) {
		  System.out.println("Exc=" + e);
		}
		
		return d;
	}
	public static Bitmap loadBitmapImageFromFile(File f) {
		Bitmap d = null; 
		
		try {
		  FileInputStream fis = new FileInputStream(f);
		  
		  d= BitmapFactory.decodeStream(fis);
		  fis.close();
		} catch (Exception e) {
		  System.out.println("Exc=" + e);
		}
		
		return d;
	}
	
	//check if sdcard exists
	public static boolean isSdPresent()
	{
	    // True only for MEDIA_MOUNTED, so storage mounted read-only counts as not present.
	    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	//get available space in bytes
	public static long availableSpace(){
		//get disk space
		StatFs stat = new StatFs(
				Environment.getExternalStorageDirectory().getAbsolutePath());

		stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());

		// The cast to long comes before the multiply so large cards cannot overflow int: 2,000,000
		// blocks × 4096 bytes = 8,192,000,000, which is beyond the int range.
		long freequota = (long)stat.getAvailableBlocks() *stat.getBlockSize();
		
		System.out.println("available space:" + freequota);
		
		return freequota;
	}
	
/**
 * The file name is the last path segment of the intro audio URL after spaces become %20, so a URL
 * ending in "/my clip.mp3" maps to <root><tourId>/my%20clip.mp3. The absolute path is returned if
 * that file exists, otherwise null.
 */
public static String localAudio(Tour t){
		
		String rootPathDir = rootDir();
		
		int tourid = t.getTourId(); 
		//Handle url with escape characters in it
		String audio=  t.getIntroAudio().replaceAll(" ", "%20");
		audio = audio.substring(audio.lastIndexOf("/") + 1);
		File local_file  = new File(rootPathDir +tourid+ "/"  + audio);
		String audioPath = null;
		
		//check if already downloaded
		if(local_file.exists()){
			audioPath = local_file.getAbsolutePath();
		}
		
		return audioPath;
	}

/**
 * Builds <root><tourId>/<waypointId>/<last segment of the audio URL>, with spaces kept as they
 * are, and returns its absolute path if the file exists, otherwise null.
 */
public static String localLocationAudio(Waypoint w){
	
	StringBuilder local = new StringBuilder();	
	local.append(rootDir());
	local.append(w.getTour().getTourId());
	local.append("/");
	local.append(w.getWaypointId());
	local.append("/");
	local.append(w.getAudioURL().substring(w.getAudioURL().lastIndexOf("/") + 1));
	
	System.out.println("local audio:" + local.toString());
	
	File local_file  = new File(local.toString());
	String location = null;
	if(local_file.exists()){
		location = local_file.getAbsolutePath();
	}
	
	return location;
}	


/**
 * Uses the same waypoint layout for the image URL and returns the File itself, or null if it has
 * not been downloaded.
 */
public static File localLocationImage(Waypoint w){
	
	String SdcardRoot = rootDir();
		
	int tourid = w.getTour().getTourId();
	int wayid = w.getWaypointId();
	String iurl = w.getImageURL().substring(w.getImageURL().lastIndexOf("/") + 1);
	File local_file  = new File(SdcardRoot +tourid+ "/" + wayid + "/" + iurl);
	
	//check if already downloaded
	if(!local_file.exists()){
		local_file = null;
	}
	
	return local_file;
}	
	
/**
 * A tour counts as local when a "__local" entry exists inside its folder; only its presence is
 * checked, never its content.
 */
public static boolean isLocal(Tour t){
		
	String rootDir = rootDir();
	
	int tourId = t.getTourId();
	
	String dirlocal = "__local";
	
	String localPath = rootDir + tourId + "/" + dirlocal;
	
	File local_file  = new File(localPath);
	boolean res = false;
	   if(local_file.exists()){
		   res = true;
	   }
	
	return res;
}
	
/**
 * Returns null when external storage cannot be written. Otherwise it creates the Tours folder if
 * needed and returns a path ending in "/", so callers append ids directly.
 */
public static String rootDir(){
	
	String rootPath = null;
	File root = Environment.getExternalStorageDirectory();
	if (root.canWrite()){
		rootPath = root.getAbsolutePath()+"/Android/data/com.zenteto.donegal/files/Tours/";
		File store_dir = new File(rootPath);
		if(!store_dir.exists())
			store_dir.mkdirs();
		System.out.println("root:" + rootPath);	
	}
	else if(root.exists())
		System.out.println("sdcard existed at path:" + root.getAbsolutePath());
		
	return rootPath;
}	

/**
 * Removes the tour row and its waypoints between open and close, then deletes the folder
 * <root><tid>/ with all its contents.
 */
public static void deleteATour(DBAdapter dba, long tid){
	
	//delete from database
	dba.open();
	dba.deleteTour(tid);
	dba.deleteWaypoints(tid);
	dba.close();
	
	//delete tour files
	String rootPathDir = rootDir();
	File tcat = new File(rootPathDir + tid + "/");
	deleteDir(tcat);
	
}	
	
	//checks network connection
	public static boolean isOnline(Activity context) {
	    ConnectivityManager cm =
	        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Returns false when there is no active network; a connection still being set up counts as
	    // online.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	public static void showMessage(String msg, Context context){
		
		AlertDialog.Builder alertbox=new AlertDialog.Builder(context);
		alertbox.setMessage(msg);
		System.err.println("showmsg:"+msg);

		// The listener is empty, so tapping OK only closes the dialog.
		alertbox.setNeutralButton(context.getResources().getString(R.string.ok),  new DialogInterface.OnClickListener()
		{
			 
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});	
		alertbox.show();
	}
	
	/**
	 * Each entry name is appended directly to location, so location must end with a separator. An
	 * IOException is printed and stops extraction, leaving any files already written in place.
	 */
	public static void unzip(InputStream is, String location) {
		try  {
            ZipInputStream zipinputstream = new ZipInputStream(is);
            ZipEntry zipentry;
            byte[] buffer = new byte[1024];
            int count;

            while ((zipentry = zipinputstream.getNextEntry()) != null)
            {
                // The entry is checked both as a string appended to location and as a child of it,
                // and it is skipped if either form resolves outside location.
                if(!isInsideDir(location, new File(location + zipentry.getName()))
                		|| !isInsideDir(location, new File(location, zipentry.getName()))){
                	Log.w("Unzip", "Skipping entry outside target folder: " + zipentry.getName());
                	continue;
                }
                if(zipentry.isDirectory()){
                	Log.w("Unzip", "Extracting directory: " + location + zipentry.getName());
                	File dirs = new File(location, zipentry.getName());
                	// mkdir creates only the last level, so a directory entry whose parent is
                	// missing is not created here; file entries create their parents below.
                	dirs.mkdir();
                	continue;
                }
                
                // create the parent folders of the file
                if(zipentry.getName().indexOf("/") > 0){
                	// Only names containing a "/" after their first character get their parent
                	// chain created with mkdirs.
                	File dirs = new File(location,zipentry.getName().substring(0, zipentry.getName().lastIndexOf("/")));            	
                	dirs.mkdirs();
                }
                
               // Unzip file into folder
                Log.w("Unzip", "Extracting file: " + zipentry.getName());
                FileOutputStream fileoutputstream = new FileOutputStream(location + zipentry.getName());             

                // read returns -1 at the end of the current entry, not of the whole archive, so
                // this loop copies exactly one file.
                while ((count = zipinputstream.read(buffer, 0, 1024)) > -1)       
                    fileoutputstream.write(buffer, 0, count);             

                fileoutputstream.close();     
            }
            zipinputstream.close();

        } catch(IOException ioe) {
            ioe.printStackTrace();
            return;
        }
    }

	private static boolean isInsideDir(String location, File target) throws IOException {
		String base = new File(location).getCanonicalPath();
		String path = target.getCanonicalPath();
		// The separator check keeps sibling names out: with base "/t/tours", the path
		// "/t/tours2/x" fails because it does not start with "/t/tours/".
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
}
