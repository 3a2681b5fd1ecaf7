/*
 * Bridges a Unity game to a Bluetooth RC car. The activity creates one shared RCCar on its first
 * onCreate and gives it a Handler. Static methods called from Unity then connect, query, drive,
 * steer and stop that car. Data read from the car comes back through the Handler and is forwarded
 * to Unity's "core" object.
 */
package com.obvalix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvalix.lib.RCCar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class RCCar_libApi extends UnityPlayerActivity
{
    public static RCCar car = null;
    
    // Forwards the bytes read from the car to the Unity "core" object
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case RCCar.MESSAGE_READ:
               byte[] readBuf = (byte[]) msg.obj;
                if (msg.arg1>0&&readBuf[1]!= 'f') {
                    if (readBuf[0] == 'p') {
                        String appendInfo = "";
                        for (int i = 0; i < msg.arg1; i++) {
                            appendInfo += readBuf[i] + " : ";
                        }
                    }else{
                        String appendInfo = "";
                        for (int i = 0; i < msg.arg1; i++) {
                            appendInfo += readBuf[i] + " : ";
                        }
                    }
                }
                // Always reads bytes 0 to 4, whatever msg.arg1 says, and prints them as signed
                // decimals, so 0xC8 arrives as "-56".
                UnityPlayer.UnitySendMessage("core", "OnBettery", readBuf[0] + " # " +readBuf[1] +" # " +readBuf[2] + " # " + readBuf[3]+" # " +readBuf[4]);
                break;
            }
        }
    };
    
    public static boolean isPairing(){
    	return car != null ? car.isPairing() : false;
    }
    
    public static boolean isConnect(){
    	return car != null ? car.isConnect() : false;
    }
    
    public static void startConnected(){
    	if (car != null) {
    		car.startConnected();
		}else {
			Log.d("RCCar_API", "Not init when connect");
		}
    }
    
    public static void close(){
    	if (car != null) {
    		car.close();
		}
    }
    
    /**
     * Last speed and direction sent; 0 and 1 mean stopped and straight, which is what StopCar
     * resets them to.
     */
    private static int cspeed = 0;
    private static int cdir = 1;
    
    /**
     * Only a changed value sends a command. Positive speed drives forward, negative drives back by
     * its magnitude, and zero stops; dir 1 centres, 2 steers left, anything else steers right. For
     * example (-30, 2) from the reset state sends back speed 30, then left.
     */
    public static void SendCarCommand(int speed,int dir){
			if (cspeed != speed) {				
				if (speed > 0) {
					car.setFrontCommand(RCCar.RCCAR_FRONT_SPEED,
							speed);
				} else if (speed < 0) {
					car.setFrontCommand(RCCar.RCCAR_BACK_SPEED,
							-speed);
				} else {
					car.setStopCommand(RCCar.RCCAR_FRONT);
				}
				
				cspeed = speed;
				Log.d("RCCar_API", "Speed:" + speed);
			}
			if (cdir != dir) {

				if (dir == 1) {
					car.setStopCommand(RCCar.RCCAR_DIRECTION);
				} else if (dir == 2) {
					car.setFrontCommand(RCCar.RCCAR_DIRECTION_LEFT);
				} else {
					car.setFrontCommand(RCCar.RCCAR_DIRECTION_RIGHT);
				}
				
				cdir = dir;
				Log.d("RCCar_API", "dir:" + dir);
			}	
			Log.d("RCCar_API", "Trigger");
	}
    
    public static void StopCar(){
    	car.setStopCommand(RCCar.RCCAR_FRONT);
    	car.setStopCommand(RCCar.RCCAR_DIRECTION);
    	cspeed = 0;
        cdir = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Only the first activity instance builds the car, so the car keeps that instance's
    	// Handler.
    	if (car == null){
    		car = new RCCar(this, mHandler, "Bluetooth Car");
    	}
      
    	super.onCreate(savedInstanceState);
        Log.d("OverrideActivity", "onCreate called!");
    }
    
}
