package pluto.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import pluto.io.FileElement;

public class ZipFileManager {
	
	/**
	 * A null name returns false. The check ignores case, so "DATA.ZIP" counts as compressed.
	 */
	public static boolean isCompressed(String file_name){
		if(file_name==null) return false;
		return file_name.toLowerCase().endsWith(".zip");
	}
	
	public static String makeZip(String base, String fileName) throws Exception{
		return makeZip(base, fileName, true);
	}
	
	public static String makeZip(String base, String fileName, boolean keepOriginal) throws Exception{
		
		File f = new File( base+File.separator+fileName );
		FileInputStream fis = new FileInputStream( f );
		
		// For example, base "/tmp" and fileName "a.txt" write /tmp/a.txt.zip holding one entry
		// named "a.txt".
		String zipFileName = fileName + ".zip";
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream( new FileOutputStream( base+File.separator+zipFileName ) );
			ZipEntry ze = new ZipEntry( fileName );
			zos.putNextEntry(ze);
			
			//copia el archivo
			byte b[] = new byte[128];
			while(true){
				int i = fis.read(b);
				// read returns -1 at end of stream, and a zero-length read also ends the copy.
				if( i<=0 ){
					break;
				}
				zos.write(b, 0, i);
				zos.flush();
			}
		} finally {
			// Both streams are closed on an error too. Closing finishes the archive, so the
			// source is deleted only after a complete zip exists.
			fis.close();
			if(zos!=null) zos.close();
		}
		
		if(!keepOriginal){
			f.delete();
		}
		
		return base+"/"+zipFileName;
		
	}
	
	public static String unZip(String zipFile, String destBase, boolean keepZipFile) throws Exception{
		return unZip(zipFile, destBase, null, keepZipFile);	
	}
	
	/**
	 * Only the first entry is read and any later entries are ignored. A null or blank newFile
	 * takes that entry's base name.
	 */
	public static String unZip(String zipFile, String destBase, String newFile, boolean keepZipFile) throws Exception{
		
		if( zipFile==null || !zipFile.toLowerCase().endsWith(".zip") ){
			throw new Exception(" Not a zip file");
		}

		InputStream is = null;
		boolean fromHttp = false;
		
		// The prefix test ignores case, and the stream then comes from FileElement.
		if(zipFile.toLowerCase().startsWith("http://"))
		{
			FileElement fe = FileElement.getFileElement(zipFile);
			is = fe.getStream();
			fromHttp = true;
		} else
			is = new FileInputStream( new File(zipFile));
				
		ZipInputStream zis = new ZipInputStream( is );
		FileOutputStream fos = null;
		try {
			ZipEntry ze = zis.getNextEntry();
			
			if(newFile==null || newFile.trim().equals("")){
				if(ze==null){
					throw new Exception(" No entry in zip file");
				}
				// keep only the file name so the entry cannot escape destBase
				newFile = new File(ze.getName()).getName();
			}
			
			
			fos = new FileOutputStream( destBase + File.separator + newFile );
			byte b[] = new byte[128];
			while(true){
				int i = zis.read(b);
				if(i<=0){
					break;
				}
				
				fos.write(b, 0, i);
				fos.flush();
				
			}
		} finally {
			// Both streams are closed on an error too.
			zis.close();
			if(fos!=null) fos.close();
		}
		
		// A zip read over http is never deleted, whatever keepZipFile says.
		if(!keepZipFile && !fromHttp){
			File f = new File(zipFile);
			f.delete();
		}
		
		// Returns only the output file name, not the path under destBase.
		return newFile;
		
	}
	
}
