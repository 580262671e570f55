/*
 * Persists a token's seed record, serial, first PIN and several key values as files on the device,
 * and reads or deletes them. The seed record is one newline-separated string of seed, account and
 * time. Each method that changes one field reads the current record, rebuilds it, deletes the old
 * copy and saves the new string, so the other fields survive. Record files go under a directory
 * chosen by getFullPath, and saveSeed and getSeed mirror the record into a setting keyed by the
 * device ID so either copy can restore the other. A second family of methods reads, writes and
 * deletes fixed-named files in a separate key directory, all using the constant key
 * PASS_FILE_SAVE_SEED.
 */
package com.cynelin.vivimass.token;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.cynelin.vivimass.common.Common;
import com.cynelin.vivimass.common.DeviceInfo;
import com.cynelin.vivimass.common.FileUtils;

import java.io.File;
import java.util.Random;

public class ManageSeed {
	/**
	 * Key given to FileUtils for every fixed-named file in the key directory; the record, serial
	 * and PIN files use the device ID instead.
	 */
	private static final String PASS_FILE_SAVE_SEED = "pass";
	public static String SEED = "";
	/**
	 * Overwritten by every getFullPath call, so it holds the directory most recently resolved; the
	 * key-file methods declare a local path that shadows it and leave this field untouched.
	 */
	public static String path = "";
	private static final String TAG = "tokendev";
	public static final boolean isEncrypt = false;
	private static final String FIX_PATH = "/Android/data/com/data/vmbank";

	/**
	 * Fixed seed file in the key directory, written by taoFileNhanDangSeed, read by getSeedStart
	 * and tested by checkSeed; it is a different file from the seed record that getFullPath(SEED)
	 * locates.
	 */
	private static final String FILE_SAVE_SEED = "seed.abc";

	/**
	 * Fixed key-file names; each has its own writer, reader and deleter, e.g. mktk.abc is written
	 * by taoFileLuuTruMKNG, read by getKeyMKTK and removed by deleteFileKeyMKTK, while pasd.abc is
	 * read by both getSeedFP and getPassToken.
	 */
	private static final String FILE_SAVE_KEY_MK_TK = "mktk.abc";
	private static final String FILE_SAVE_KEY_MK_V_ID = "mkvid.abc";
	private static final String FILE_SAVE_KEY_TK = "tk.abc";
	private static final String FILE_SAVE_KEY_V_ID = "vid.abc";
	private static final String FILE_SAVE_KEY_FP = "fp.abc";
	private static final String FILE_SAVE_PASS = "pasd.abc";
	/**
	 * Returned when there is no record or its time field cannot be parsed, and used as the time
	 * field of every record built from scratch.
	 */
	private static final int TIME_DEFAULT = 30;
	/**
	 * Seed data is stored as "seed\naccount\ntime"; an old two-line record is upgraded with a time of 60.
	 */
	public static int getTimeChange(Context context){
		String path = getFullPath(TYPE_MANAGER.SEED,context);
		String seed = getSeed(path,isEncrypt,context);
		// Used only on the two-line upgrade path; every other failure returns TIME_DEFAULT
		// instead.
		int time =60;
		if(seed == null || seed.length() == 0){
			return TIME_DEFAULT;
		}
		// String.split drops trailing empty strings, so "abc\nacc\n" yields two parts and is
		// upgraded as an old record, while a one-line or four-or-more-line record falls through to
		// TIME_DEFAULT unchanged.
		String seeds[] = seed.split(sSeparator);
		if (seeds.length == 3) {
			try{
				// For "abc\n123\n45" this returns 45; a field such as "x" throws
				// NumberFormatException, which is swallowed so the method returns TIME_DEFAULT.
				return  Integer.valueOf(seeds[2]) ;
			}catch(Exception e){

			}

		}else if(seeds.length == 2){
			seed = seeds[0] + "\n" + seeds[1] + "\n" + time;
			// deleteSeed clears both the file and the settings mirror before saveSeed rewrites
			// both, so the stored record ends up with exactly three lines.
			deleteSeed(context);
			saveSeed(path, seed, isEncrypt,context);
			return time;
		}
		return TIME_DEFAULT;
	}
	/**
	 * save seed vào file text
	 */
	public static void saveSeedStarToText(String seed, Context context){
		String path = getFullPath(TYPE_MANAGER.SEED,context);
		String s = getSeed(path,isEncrypt,context);
		// Account and time are kept only when the record has exactly three fields; otherwise the
		// account becomes the placeholder "x" and the time TIME_DEFAULT. Example: stored
		// "old\n0123\n45" with seed "new" becomes "new\n0123\n45". The seed must not contain a
		// newline, or later splits see more than three fields.
		if(s != null && s.length() != 0){
			String seeds[] = s.split(sSeparator);
			if (seeds.length == 3) {
				s = seed + "\n" + seeds[1] + "\n" + seeds[2];
			}else{
				s = seed + "\nx\n"+TIME_DEFAULT;
			}
		}else{
			s = seed + "\nx\n"+TIME_DEFAULT;
		}
		// Deleting first matters because getSeed would otherwise restore the old record from the
		// settings copy if the file write failed.
		deleteSeed(context);
		saveSeed(path, s,isEncrypt,context);
	}
	/**
	 * lấy account
	 */
	public static String getAccount(Context context){
		String path = getFullPath(TYPE_MANAGER.SEED,context);
		String s = getSeed(path,isEncrypt,context);
		if(s == null || s.length() == 0) return null;
		String seeds[] = s.split(sSeparator);
		// Returns the second field for any record with two or more lines, so it can return the
		// placeholder "x" that saveSeedStarToText or saveAccount put there when no account was
		// known.
		if(seeds.length > 1) return seeds[1];
		return null;
	}
	/**
	 * lấy seed trong file text
	 */
	public static String getSeedStarFromText(Context context){
		// Reads the fixed seed.abc file in the key directory through getSeedStart, not the record
		// that saveSeedStarToText writes via getFullPath.
		return getSeedStart(context);
	}

	/**
	 * lưu serial
	 */
	public static void saveSerial(String serial,Context context) {
		// The old file is removed first and then rewritten through save, which keys the content by
		// the device ID and keeps no settings copy.
		deleteSerial(context);
		String path = getFullPath(TYPE_MANAGER.SERIAL,context);
		save(context,path,serial,isEncrypt);
	}
	/**
	 * lấy serial
	 */
	public static String getSerial(Context context) {
		String path = getFullPath(TYPE_MANAGER.SERIAL,context);
		return get(context,path,isEncrypt);
	}

	/**
	 * save pin khi nhập lần đầu tiên
	 */
	public static void saveFirstPass(String pinfirst,Context context) {
		// Same delete-then-write order as saveSerial; getFirstPass must be read on the same device
		// for the device-ID key to match.
		deleteFirstPass(context);
		String path = getFullPath(TYPE_MANAGER.PASS,context);
		save(context,path,pinfirst,isEncrypt);
	}
	/**
	 * lấy pin đã nhập lần đầu tiên
	 */
	public static String getFirstPass(Context context) {
		String path = getFullPath(TYPE_MANAGER.PASS,context);
		return get(context,path,isEncrypt);
	}

	/**
	 * lưu số tài khoản vào file
	 */
	public static void saveAccount(String account,Context context) {
		String path = getFullPath(TYPE_MANAGER.SEED,context);
		String s = getSeed(path,isEncrypt,context);
		String seed = "";
		// Only the account field changes when the record has three fields, e.g. "s1\nold\n45" with
		// account "999" becomes "s1\n999\n45"; any other shape is rebuilt as
		// "x\naccount\nTIME_DEFAULT", which drops the stored seed.
		if(s != null && s.length() != 0){
			String seeds[] = s.split(sSeparator);
			if (seeds.length == 3) {
				seed = seeds[0] + "\n" + account + "\n" + seeds[2];
			}else{
				seed = "x\n" + account + "\n"+TIME_DEFAULT;
			}
		}else{
			seed = "x\n" + account + "\n"+TIME_DEFAULT;
		}
		deleteSeed(context);
		saveSeed(path, seed,isEncrypt,context);
	}
	/**
	 * Has the same body as saveAccount and writes the same SEED record, so the account stored here
	 * is what getAccount returns afterwards.
	 */
	public static void savevIDAccount(String account,Context context) {
		String path = getFullPath(TYPE_MANAGER.SEED,context);
		String s = getSeed(path,isEncrypt,context);
		String seed = "";
		if(s != null && s.length() != 0){
			String seeds[] = s.split(sSeparator);
			if (seeds.length == 3) {
				seed = seeds[0] + "\n" + account + "\n" + seeds[2];
			}else{
				seed = "x\n" + account + "\n"+TIME_DEFAULT;
			}
		}else{
			seed = "x\n" + account + "\n"+TIME_DEFAULT;
		}
		deleteSeed(context);
		saveSeed(path, seed,isEncrypt,context);
	}
	/**
	 * xóa seed, serial và pin đã lưu
	 */
	public static void delete (Context context){
		// Any exception stops the remaining steps silently; if deleteSeed throws, the serial and
		// PIN files stay on disk.
		try{
			deleteSeed(context);
			deleteSerial(context);
			deleteFirstPass(context);
		}catch(Exception e){

		}
	}

	public static void deleteSeed(Context context){
		String path = getFullPath(TYPE_MANAGER.SEED,context);
		String key = DeviceInfo.getDeviceID(context);
		// Clearing the mirror is required: without it, the next getSeed would find the file
		// missing and rewrite it from the setting.
		Common.putSetting(key, "", context);
		File f = new File(path);
		if(f.exists()){
			f.delete();
		}
	}

	/**
	 * Only the file is removed here and in deleteFirstPass, since the serial and PIN are never
	 * mirrored into settings.
	 */
	public static void deleteSerial(Context context){
		String path = getFullPath(TYPE_MANAGER.SERIAL,context);
		File f = new File(path);
		if(f.exists()){
			f.delete();
		}
	}

	public static void deleteFirstPass(Context context){
		String path = getFullPath(TYPE_MANAGER.PASS,context);
		File f = new File(path);
		if(f.exists()){
			f.delete();
		}
	}

	/**
	 * Selects which readable name getFileName returns; ACC and any value not matched explicitly
	 * take getFileName's last branch.
	 */
	enum TYPE_MANAGER{
		SEED,SERIAL,PASS,ACC
	}


	/**
	 * Returns true when the path already exists, even as a plain file, or when mkdirs creates it;
	 * returns false only when creation fails.
	 */
	public static boolean checkPath(String PathPath){
		File path = new File(PathPath );
		if(!path.exists() ){
			return path.mkdirs();
		}
		return true;
	}
	public static String getFullPath(TYPE_MANAGER type,String pass, Context context){
		// Above API level 29 the app-specific external files directory is used; older versions
		// build the same subpath under the shared external storage root.
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data";
		}
		// If the directory cannot be created, the internal files directory is used, then the cache
		// directory as a last resort.
		if(!checkPath(path)) {
			path = context.getFilesDir().getPath();
		}
		if(!checkPath(path) ){
			path = context.getCacheDir().getPath();
		}

		// The incoming pass argument is replaced here, so the file name is Encoding.toMD5 applied
		// to the getFileName result for the type.
		pass = Encoding.toMD5(getFileName(type));
		return path + "/" + pass;
	}
	public static String getFullPath(TYPE_MANAGER type, Context context){
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data";
		}

		if(!checkPath(path)) {
			path = context.getFilesDir().getPath();
		}
		if(!checkPath(path) ){
			path = context.getCacheDir().getPath();
		}
		String pass = "";
		// Appending the empty string leaves the name unchanged, so this overload returns the same
		// path as the three-argument one for the same type.
		pass = Encoding.toMD5(getFileName(type) + pass);
		return path + "/" + pass;
	}
	/**
	 * Every record split uses this, while the writers join fields with a literal "\n"; both must
	 * stay the same character.
	 */
	private static final String sSeparator = "\n";//Separator

	/**
	 * The same device ID serves as the settings key and the file key, so the device holds one
	 * mirrored record and all record writes replace it.
	 */
	public static void saveSeed(String path, String content, boolean isEncrypt, Context context){
		String key =DeviceInfo.getDeviceID(context);
		Common.putSetting(key, content, context);
		FileUtils.saveFile(path, key, content);
	}

	/**
	 * The file is authoritative: a non-empty file refreshes the setting, and an empty or
	 * unreadable file is rebuilt from the setting when that holds data. After deleteSeed both
	 * copies are empty and the result is whatever Common.getValueSetting returns for the cleared
	 * key.
	 */
	public static String getSeed(String path, boolean isEncrypt, Context context){
		String key = DeviceInfo.getDeviceID(context);
		String s = FileUtils.getContentFile(path, key);
		if(s ==null || s.length() == 0){
			s = Common.getValueSetting(key, context);
			if(s != null && s.length() != 0 ){
				FileUtils.saveFile(path, key, s);
			}
		}else{
			Common.putSetting(key, s, context);
		}
		return s;
	}

	/**
	 * Writes the file only, keyed by the device ID, so unlike saveSeed there is no settings copy
	 * to fall back on.
	 */
	public static void save(Context context, String path, String content, boolean isEncryp){
		FileUtils.saveFile(path,DeviceInfo.getDeviceID(context), content);
	}

	public static String get(Context context, String path, boolean isEncrypt){
		return FileUtils.getContentFile(path,DeviceInfo.getDeviceID(context));
	}
	private static String charArrayToString(char[] mang) {
		String chuoi = String.valueOf(mang);
		return chuoi;
	}
	/**
	 * The char arrays give the readable base names that getFullPath passes through Encoding.toMD5;
	 * any type other than SEED, SERIAL or PASS gets the acc name.
	 */
	static String getFileName(TYPE_MANAGER type){
		char[] seed = {'s', 'e', 'e', 't', '.', 't', 'x', 't'};
		char[] acc = {'a', 'c', 'c', 't', '.', 't', 'x', 't'};
		char[] serial = {'s', 'e', 'r', 'a', 'l', '.', 't', 'x', 't'};
		char[] pass = {'a', 'b', 'c', 'd', 'e', '.', 't', 'x', 't'};
		if(type == TYPE_MANAGER.SEED){
			return charArrayToString(seed);
		}else if(type == TYPE_MANAGER.SERIAL){
			return charArrayToString(serial);
		}else if(type == TYPE_MANAGER.PASS){
			return charArrayToString(pass);
		}
		return charArrayToString(acc);
	}

	/**
	 * Reads one fixed file from the key directory and returns "" when it is missing or reading
	 * throws. Unlike getFullPath this neither creates the directory nor falls back to internal or
	 * cache storage.
	 */
	public static String getKeyMKTK(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}

		try {
			File f = new File(path +"/" + FILE_SAVE_KEY_MK_TK);
			if (f.exists()) {
					return FileUtils.getContentFile(path + "/" + FILE_SAVE_KEY_MK_TK, PASS_FILE_SAVE_SEED);

			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return "";
	}

	/**
	 * Same lookup pattern as getKeyMKTK, for mkvid.abc written by taoFileLuuTruMKVID.
	 */
	public static String getKeyMKVID(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}

		try {
			File f = new File(path +"/" + FILE_SAVE_KEY_MK_V_ID);
			if (f.exists()) {
				return FileUtils.getContentFile(path + "/" + FILE_SAVE_KEY_MK_V_ID, PASS_FILE_SAVE_SEED);

			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return "";
	}

	/**
	 * Same lookup pattern, for tk.abc written by taoFileLuuTruIdTaiKhoan.
	 */
	public static String getKeyTK(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}

		try {
			File f = new File(path +"/" + FILE_SAVE_KEY_TK);
			if (f.exists()) {
				return FileUtils.getContentFile(path + "/" + FILE_SAVE_KEY_TK, PASS_FILE_SAVE_SEED);

			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return "";
	}


	/**
	 * Same lookup pattern, for vid.abc written by taoFileLuuTruIdTaiKhoanvID.
	 */
	public static String getKeyVID(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}

		try {
			File f = new File(path +"/" + FILE_SAVE_KEY_V_ID);
			if (f.exists()) {
				return FileUtils.getContentFile(path + "/" + FILE_SAVE_KEY_V_ID, PASS_FILE_SAVE_SEED);

			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return "";
	}


	/**
	 * Same lookup pattern, for fp.abc written by taoFileLuuTruKeyFP.
	 */
	public static String getKeyFP(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}

		try {
			File f = new File(path +"/" + FILE_SAVE_KEY_FP);
			if (f.exists()) {
				return FileUtils.getContentFile(path + "/" + FILE_SAVE_KEY_FP, PASS_FILE_SAVE_SEED);

			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return "";
	}

	//lấy pass
	public static String getSeedFP(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}

		try {
			File f = new File(path +"/" + FILE_SAVE_PASS);
			if (f.exists()) {
				return FileUtils.getContentFile(path + "/" + FILE_SAVE_PASS, PASS_FILE_SAVE_SEED);

			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return "";
	}
	//lấy seed
	public static  String getSeedStart(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}

		try {
			File f = new File(path +"/" + FILE_SAVE_SEED);
			if (f.exists()) {
				return FileUtils.getContentFile(path + "/" + FILE_SAVE_SEED, PASS_FILE_SAVE_SEED);

			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return "";
	}
	public static String getPassToken(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		try {
			File f = new File(path +"/" + FILE_SAVE_PASS);
			if (f.exists()) {
				return FileUtils.getContentFile(path + "/" + FILE_SAVE_PASS, PASS_FILE_SAVE_SEED );

			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return "";
	}
	/**
	 * checkPath may create the key directory as a side effect. The existence test runs in the
	 * failure branch and again afterwards in every case, so the result is just whether seed.abc
	 * exists.
	 */
	public static  boolean checkSeed(Context context) {
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		boolean isExitsFile = false;
		if (!checkPath(path)) {
			try {
				File f = new File(path + "/" + FILE_SAVE_SEED );
				if (f.exists()) {
					isExitsFile = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			File f = new File(path +"/" + FILE_SAVE_SEED );
			if (f.exists()) {
				isExitsFile = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExitsFile;
	}

	/**
	 * Deletes one fixed key file, ignoring File.delete's boolean and printing any exception, so
	 * callers cannot tell whether removal happened.
	 */
	public static void deleteFileKeyMKTK(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		try {
			File f  = new File(path + "/" + FILE_SAVE_KEY_MK_TK);
			if(f.exists()){
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same delete pattern as deleteFileKeyMKTK, for mkvid.abc.
	 */
	public static void deleteFileKeyMKvID(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		try {
			File f = new File(path + "/" + FILE_SAVE_KEY_MK_V_ID);
			if(f.exists()){
				f.delete();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same delete pattern, for tk.abc.
	 */
	public static void deleteFileKeyIdTK(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		try {
			File f = new File(path + "/" + FILE_SAVE_KEY_TK);
			if(f.exists()){
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same delete pattern, for vid.abc.
	 */
	public static void deleteFileKeyvID(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		try {
			File f = new File(path + "/" + FILE_SAVE_KEY_V_ID);
			if(f.exists()){
				f.delete();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Same delete pattern, for fp.abc.
	 */
	public static void deleteFileKeyFP(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		try {
			File f = new File(path + "/" + FILE_SAVE_KEY_FP);
			if(f.exists()){
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes pasd.abc, which getSeedFP and getPassToken then report as "".
	 */
	public static void deleteFileNhanDangPass(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		try {
			File f = new File(path + "/" + FILE_SAVE_PASS );
			if(f.exists()){
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes seed.abc, after which checkSeed returns false.
	 */
	public static void deleteFileNhanDangSeed(Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		try {
			File f = new File(path + "/" + FILE_SAVE_SEED);
			if(f.exists()){
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * checkPath creates the key directory if needed; every branch makes the same saveFile call, so
	 * the file is overwritten whether or not the directory was created and whether or not it
	 * already existed.
	 */
	public static void taoFileLuuTruIdTaiKhoan(String mkTaiKhoan, Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		if (!checkPath(path)) {
			try {
				File f = new File(path + "/" + FILE_SAVE_KEY_TK);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_TK, PASS_FILE_SAVE_SEED, mkTaiKhoan);
				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_TK, PASS_FILE_SAVE_SEED, mkTaiKhoan);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File f = new File(path + "/" +FILE_SAVE_KEY_TK );
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_TK,PASS_FILE_SAVE_SEED,mkTaiKhoan);

				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_TK,PASS_FILE_SAVE_SEED,mkTaiKhoan);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same write pattern as taoFileLuuTruIdTaiKhoan, storing pass in vid.abc.
	 */
	public static void taoFileLuuTruIdTaiKhoanvID(String pass,Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		if (!checkPath(path)) {
			try {
				File f = new File(path + "/" + FILE_SAVE_KEY_V_ID);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_V_ID , PASS_FILE_SAVE_SEED,pass);
				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_V_ID ,PASS_FILE_SAVE_SEED,pass);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File f = new File(path + "/" + FILE_SAVE_KEY_V_ID);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_V_ID, PASS_FILE_SAVE_SEED,pass);

				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_V_ID, PASS_FILE_SAVE_SEED,pass);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same write pattern, storing key in mktk.abc for getKeyMKTK.
	 */
	public static void taoFileLuuTruMKNG(String key,Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		if (!checkPath(path)) {
			try {
				File f = new File(path + "/" + FILE_SAVE_KEY_MK_TK);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_MK_TK,PASS_FILE_SAVE_SEED, key);
				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_MK_TK,PASS_FILE_SAVE_SEED, key);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File f = new File(path + "/" + FILE_SAVE_KEY_MK_TK);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_MK_TK,PASS_FILE_SAVE_SEED, key);

				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_MK_TK,PASS_FILE_SAVE_SEED, key);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same write pattern, storing pass in mkvid.abc for getKeyMKVID.
	 */
	public static void taoFileLuuTruMKVID(String pass,Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}

		if (!checkPath(path)) {
			try {
				File f = new File(path + "/" + FILE_SAVE_KEY_MK_V_ID);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_MK_V_ID, PASS_FILE_SAVE_SEED,pass);
				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_MK_V_ID,PASS_FILE_SAVE_SEED,pass);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// new File(path, name) names the same file as the string path + "/" + name used
				// elsewhere.
				File f = new File(path , FILE_SAVE_KEY_MK_V_ID);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_MK_V_ID,PASS_FILE_SAVE_SEED, pass);
				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_MK_V_ID,PASS_FILE_SAVE_SEED, pass);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same write pattern, storing keyFP in fp.abc for getKeyFP.
	 */
	public static void taoFileLuuTruKeyFP(String keyFP,Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		if (!checkPath(path)) {
			try {
				File f = new File(path + "/" + FILE_SAVE_KEY_FP);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_FP, PASS_FILE_SAVE_SEED, keyFP);
				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_FP, PASS_FILE_SAVE_SEED, keyFP);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File f = new File(path + "/" + FILE_SAVE_KEY_FP);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_FP, PASS_FILE_SAVE_SEED, keyFP);
				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_KEY_FP, PASS_FILE_SAVE_SEED, keyFP );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same write pattern, storing sPass in pasd.abc for getSeedFP and getPassToken.
	 */
	public static void TaoFileNhanDangPass(String sPass,Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		if (!checkPath(path)) {
			try {
				File f = new File(path + "/" + FILE_SAVE_PASS);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_PASS, PASS_FILE_SAVE_SEED, sPass);
				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_PASS,PASS_FILE_SAVE_SEED, sPass);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {

				File f = new File(path + "/" + FILE_SAVE_PASS);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_PASS, PASS_FILE_SAVE_SEED,sPass);
				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_PASS, PASS_FILE_SAVE_SEED,sPass);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same write pattern, storing the given value in seed.abc, which makes checkSeed return true
	 * afterwards.
	 */
	public static void taoFileNhanDangSeed(String seedDaMaHoaVoiMatKhauCuaNguoiDung,Context context){
		String path;
		if(Build.VERSION.SDK_INT > 29) {
			path = context.getApplicationContext().getExternalFilesDir(null).getPath() + "/Android/data/com/data/vmbank";
		}else{
			path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com/data/vmbank";
		}
		if (!checkPath(path)) {
			try {
				File f = new File(path + "/" + FILE_SAVE_SEED);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_SEED, PASS_FILE_SAVE_SEED,seedDaMaHoaVoiMatKhauCuaNguoiDung);
				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_SEED, PASS_FILE_SAVE_SEED, seedDaMaHoaVoiMatKhauCuaNguoiDung);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File f = new File(path + "/" + FILE_SAVE_SEED);
				if (!f.exists()) {
					FileUtils.saveFile(path + "/" + FILE_SAVE_SEED,PASS_FILE_SAVE_SEED, seedDaMaHoaVoiMatKhauCuaNguoiDung);
				} else {
					FileUtils.saveFile(path + "/" + FILE_SAVE_SEED,PASS_FILE_SAVE_SEED, seedDaMaHoaVoiMatKhauCuaNguoiDung);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	public static int getRandomYes() {
		Random r = new Random();
		// nextInt(9000) yields 0 to 8999, so l is 1 to 9000; adding 999 gives 1000 to 9999, always
		// four digits, e.g. 0 becomes 1000 and 8999 becomes 9999.
		int l = 1 + r.nextInt(9000);
		l = 999 + l;
		return l;
	}

}
