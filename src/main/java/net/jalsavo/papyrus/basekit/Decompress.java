/*
 * Extracts a zip archive into a destination folder. The constructor stores both paths and creates
 * the destination. unzip then streams each entry, making folders for directory entries and copying
 * file entries through a 4096-byte buffer.
 */
package net.jalsavo.papyrus.basekit;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress 
{
	 private String _zipFile; 
	 private String _location; 
	
	 public Decompress(String zipFile, String location) 
	 {
		 _zipFile = zipFile;	// zip 파일이 담겨있는 경로
		 _location = location;	// unzip할 경로
		 _dirChecker("");
	 }
	
	/*
	 * zip 압축 해제
	 * return : 성공시 true, 실패시 false 를 반환한다.
	 */
	 public boolean unzip() 
	 {
		 boolean retval = false;
		 
		 final int BUFFER_SIZE = 4096;
		 byte[] buffer = new byte[BUFFER_SIZE];
		 	 
		 try (FileInputStream fin = new FileInputStream(_zipFile); ZipInputStream zin = new ZipInputStream(fin))
		 { 
			 ZipEntry ze = null; 
			 // Returns true once every entry has been read, including skipped ones; a missing
			 // archive or any I/O error returns false and keeps files already written.
			 while ((ze = zin.getNextEntry()) != null) 
			 { 
				 Log.v("Decompress", "Unzipping " + ze.getName());
				
				 if(ze.isDirectory()) { 
					 _dirChecker(ze.getName()); 
				 } else {
					 String entryName = ze.getName();
					 
					 // Skip entries that would be written outside the destination directory
					 File outFile = new File(_location + "/" + entryName);
					 if (!outFile.getCanonicalPath().startsWith(new File(_location).getCanonicalPath() + File.separator)) {
						 zin.closeEntry();
						 continue;
					 }
					 
					 int num = entryName.lastIndexOf("/");
					 
					 // Parent folders are made here because an archive can list a file without its
					 // directory entry; for example, "img/a/b.png" gives num 5 and creates
					 // "img/a".
					 if (num > 0) {
						 String subFolder = entryName.substring(0, num);
						 File subf = new File(_location +"/"+ subFolder);
						 subf.mkdirs();
					 }
					 
					 try (FileOutputStream fout = new FileOutputStream(_location+"/"+ze.getName()))
					 {
						 int read = 0;
						 
						 // read returns -1 at the end of the current entry, which ends the copy
						 // for that file only.
						 while ((read = zin.read(buffer)) > 0)
						 {
							 fout.write(buffer, 0, read);
						 }
					 }
					 
					 zin.closeEntry(); 
				 } 
			 } 
			 zin.close(); 
			 
			 retval = true;
		 } 
		 catch (FileNotFoundException  e) 
		 { 
			 Log.e("Decompress", "unzip", e); 
			 retval = false;
			 e.printStackTrace();
		 } catch (IOException e) {
			 e.printStackTrace();
			 retval = false;
		 } 
		
		return retval;
	} 
		
	
	 private void _dirChecker(String dir) {
		 File f = new File(_location + "/"+dir);
		
		 if(!f.isDirectory()) {
			 f.mkdirs(); 
		 } 
	} 
}
