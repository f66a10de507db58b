/*
 * Decides at boot whether the scan service may run. CWScanService starts only when CWAppCert
 * certifies the device and isGardenorDevice finds the expected prefix in the CPU info; otherwise a
 * toast is shown. A later media-mounted broadcast starts the service again whenever serviceStarted
 * is still false in the current process.
 */
package com.gardenor.externalpackageinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.gardenor.cwappcert.CWAppCert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CWInitReceiver extends BroadcastReceiver {
	/**
	 * Per-process flag that starts out false whenever the process is created, so a media-mounted
	 * broadcast after a process restart starts the service again.
	 */
	private static boolean serviceStarted = false;
	
	/*
	 * 명령어를 입력해서 나오는 결과를 문자열로 읽어들인다
	 */
	public static boolean isGardenorDevice()
	{
		boolean isGardenor = false;
		// Runs cat through the shell so the whole of /proc/cpuinfo arrives on the child process's
		// standard output, read line by line below.
		String []cmds = {
				"/system/bin/sh"
				,"-c"
				,"cat /proc/cpuinfo"		
		};

		Process process = null;
		InputStream inputStream = null;
		String line = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader br = null;
		try
		{
			process = Runtime.getRuntime().exec(cmds);
			inputStream = process.getInputStream();
			inputStreamReader = new InputStreamReader(inputStream);
			br = new BufferedReader(inputStreamReader, 1024);
			int linecnt = 0;

			while ((line = br.readLine()) != null)
			{
				// Only the tenth line (index 9) is tested; every other line is read and counted
				// but otherwise ignored.
				if(linecnt == 10-1)
				{
					
					// The line is split on single spaces. "A B C" gives three tokens and passes
					// the length check; the substring then drops "A" plus one space, so "B C" is
					// compared case-insensitively with the prefix.
					String [] linevalues = line.split("[ ]");
					if(linevalues != null && linevalues.length > 2)
					{
						line = line.substring(linevalues[0].length()+1);
						
						if(line != null && line.toUpperCase().startsWith("EXAMPLECO"))
						{
							isGardenor = true;
						}
					}

				}
				linecnt++;
			}
		}
		catch (IOException e)
		{
			// A read failure leaves isGardenor false, so the device counts as not matching.
			e.printStackTrace();
		}
		finally
		{
			// Each close failure is swallowed because the result is already decided by this point.
			if(br != null)
			{
				try {br.close();} catch (IOException e) {}
			}
			if(inputStreamReader != null)
			{
				try {inputStreamReader.close();} catch (IOException e) {}
			}
			if(inputStream != null)
			{
				try {inputStream.close();} catch (IOException e) {}
			}			
		}
		
		return isGardenor;				
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent serviceIntent = null;
            
            // The && short-circuits, so the shell command only runs after the certification check
            // passes.
            if(CWAppCert.isCertifiedDevice()&& isGardenorDevice()) {
                serviceIntent = new Intent(context, CWScanService.class);
                context.startService(serviceIntent);
                serviceStarted = true;
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.toast_msg_cannot_run_app), Toast.LENGTH_LONG).show();
            }
        } else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // The service starts at most once per process from this branch, and the flag is set
            // before the start call.
            if(!serviceStarted) {
                Intent serviceIntent = null;
                
                serviceStarted = true;
                serviceIntent = new Intent(context, CWScanService.class);
                Log.i("ExternalPackageInstaller", "CWInitReceiveronReceive(): has died before, restart...");
                context.startService(serviceIntent);
            }             
        }
    }

}
