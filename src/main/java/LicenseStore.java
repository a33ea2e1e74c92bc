import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class LicenseStore 
{
	private static StringBuffer log = new StringBuffer();
	private static Random random = new Random();
	private static boolean initialized = false;
	
	// This method is used to append a string to the log function.
	private static void appendLog(String s) 
	{
		log.append(s + "\n");
	}

	// This method is used to convert a string to digits.
	public static String toDigits(String s)
	{
		String digits = "";
		char[] letters = s.substring(2).toCharArray();
		
		int[] array = new int[letters.length];
		for(int i = 0; i < letters.length; i++) 
		{
			array[i] = letters[i] / 10 + letters[i] % 8;
			
			// read the most right digit
			digits += String.valueOf(array[i] - ((array[i] / 10) * 10));
		}
		
		return digits;
	}

	// Check the license and return the status such as OK, TRIAL.
	public static String checkLicense(boolean restarted)
	{
		String result = "OK";
	
		try 
		{
			byte[] buf = new byte[100];
			RecordStore rs = RecordStore.openRecordStore("Always7", true /* true to create if necessary */);
	
			// No stored license yet: generate a random key and store it.
			if(rs.getNumRecords() != 1) 
			{
				char[] letters = new char[26]; 
				char[] array = new char[8];
	
				// Fill the letters array with 'A'..'Z'.
				for(int i = 0; i < letters.length; i++) 
				{
					letters[i] = (char)(65 + i);
				}
				
				// Pick random letters for the key.
				for(int i = 0; i < array.length; i++) 
				{
					int r = 0;
					if((r = random.nextInt()) < 0) 
					{
						r = -r;
					}
					array[i] = letters[(r % 26)];
				}
				
				// Build the license key
				String key = "AL" + new String(array);
				String salt = "########";
				int total = 0;
				
				// We need to store the license key.
				rs.closeRecordStore();
				saveLicense(key, salt, 1);
				
				String license2 = toDigits(key);
			}
			else 
			{
				// Read the result of last license.
				int len = rs.getRecord(1, buf, 0);
				String lastKey = new String(buf, 0, len);
				
				int index1 = lastKey.indexOf(":");
				int index2 = lastKey.indexOf("-");
	
				String key = lastKey.substring(0, index1);
				String salt = lastKey.substring((index1 + 1), index2);
				int difference = Integer.parseInt(lastKey.substring(index2 + 1));
				
				rs.closeRecordStore();
				if(salt.equals("########")) 
				{
					if(difference >= 5) 
					{ 
						result = key;
					}
					else if(restarted) 
					{
						difference++;
						saveLicense(key, salt, difference);
						result = "TRIAL";
					}
					else
					{
						result = key;
					}
				}
			}
		}
		catch (Exception e) 
		{
			appendLog(e.toString());
		}
		
		appendLog(result);
		
		return result;
	}

	public static void saveLicense(String key, String salt, int difference) 
	{
		try 
		{
			// Delete any previous stored license.
			String storeName = "Always7";
			
			if(RecordStore.listRecordStores() != null) 
			{
				try 
				{
					RecordStore.deleteRecordStore(storeName);
				}
				catch (Exception e) 
				{
					appendLog(e.toString());
				}
			}
			
			// Store the new license record.
			RecordStore rs = RecordStore.openRecordStore("Always7", true);
			
			String rs1 = key + ":" + salt + "-" + difference;
			
			// Add the record to license store file.
			byte[] array = rs1.getBytes();
			rs.addRecord(array, 0, array.length);
			rs.closeRecordStore();
		}
		catch (Exception e) 
		{
			appendLog(e.toString());
		}
	}
	
	public static void resetTrial() 
	{
		try 
		{
			byte[] buf = new byte[100];
			RecordStore rs = RecordStore.openRecordStore("Always7", true /* true to create if necessary */);
	
			if(rs.getNumRecords() == 1) 
			{
				// Read the result of last license.
				int len = rs.getRecord(1, buf, 0);
				String lastKey = new String(buf, 0, len);
	
				int index1 = lastKey.indexOf(":");
				int index2 = lastKey.indexOf("-");
	
				String key = lastKey.substring(0, index1);
				String salt = lastKey.substring((index1 + 1), index2);
				int difference = Integer.parseInt(lastKey.substring(index2 + 1));
	
				rs.closeRecordStore();
	
				// Only trial records are reset.
				if(salt.equals("########")) 
				{
					saveLicense(key, salt, 0);
				}
			}
		}
		catch (Exception e) 
		{
			appendLog(e.toString());
		}
	}
}
