package com.if2.plugin;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtill
{
	//指定したディレクトリのファイルリストを取得する
	public static File[] getFiles(String dirName)
	{
		File aDir = new File(dirName);
		// listFiles returns null when the path is not a directory or cannot be read, so callers
		// must check for null.
		return aDir.listFiles();
	
	}
	//指定したパスのファイルの文字列を返す
	public static String readFromSD(String fname) throws IOException{
		StringBuilder sb = new StringBuilder("");
		
		// If external storage is not mounted, an empty string is returned instead of an error.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// input open
			// Decoded as one stream, so a character split across two reads stays whole
			InputStreamReader fin = new InputStreamReader(new FileInputStream(fname));
			// read
			char[] buffer = new char[1024];
			while (true) {
				int ret = fin.read(buffer);
				if(ret > 0){
					sb.append(buffer, 0, ret);
				} else {
					break;
				}
			}
			// input close
			fin.close();
		}
		
		return sb.toString();
	}
}
