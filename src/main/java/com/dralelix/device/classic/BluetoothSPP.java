/*
 * Opens an RFCOMM socket to a Bluetooth device and moves bytes both ways. getConnect starts
 * ConnectThread, which blocks in connect() and, on success, hands the socket under this object's
 * lock to Get_IO_Stream. Get_IO_Stream starts IOStreamThread, which reads chunks into
 * DataReceiver, while write sends through the same lock to that thread's output stream. State
 * codes go to the handler as message 160, and Release clears the handler, listener and both
 * threads under the same lock.
 */
package com.dralelix.device.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dralelix.device.iDeviceController;
import com.dralelix.iPort_Action_Listener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 進行藍芽Bluetooth SPP 連線
 * 
 * **/
public class BluetoothSPP implements iDeviceController{
	/**
	 * Service record UUID that ConnectThread passes to createRfcommSocketToServiceRecord.
	 */
	private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Set to null by Release, after which setState drops every report without error.
	 */
	private Handler clr_Handler = null ;
	private Context context = null ;
	private ConnectThread mConnectThread ;
	private IOStreamThread mIOStreamThread ;
	private iPort_Action_Listener DataReceiver = null ;
	
	public BluetoothSPP(Handler _handler,Context _context){
		clr_Handler = _handler ;
		context = _context ;
	}
	
	@Override
	public void setDataReceiver(iPort_Action_Listener mReceiver) {
		DataReceiver = mReceiver ;
		
	}

	/***透過handler傳送連接狀態訊息 (what = 160) */		
	@Override
	public void setState(int PortState) {
		// The state travels in arg1, and arg2 is always -1.
		if(clr_Handler != null) clr_Handler.obtainMessage(160, PortState, -1).sendToTarget();
		
	}

	/***開始進行藍芽連接裝置 */	
	@Override
	public void getConnect(BluetoothDevice mBTdevice) {
		BluetoothAdapter mBTAdp = BluetoothAdapter.getDefaultAdapter();
		
		// Discovery is cancelled first because an ongoing scan slows down a connect attempt.
		if(mBTAdp.isDiscovering()) mBTAdp.cancelDiscovery();
		
		// Each call replaces the current thread, so an older thread that later connects fails the
		// identity check in run and returns without starting IO.
		mConnectThread = new ConnectThread(mBTdevice);
		mConnectThread.start();
	}
	
	/***進行連接狀態的訊號取得 */
	private class ConnectThread extends Thread {
		private BluetoothDevice mdevice ;
		private BluetoothSocket mmSocket;
		
		/***進行SOCKET的產生 */
		public ConnectThread(BluetoothDevice dev) {
			BluetoothSocket tmp = null;
			try {            	
				// On failure mmSocket stays null, so run skips connect() and reports 192.
				tmp = dev.createRfcommSocketToServiceRecord(UUID_SPP);
			} catch (Exception e) { e.printStackTrace();}
			                
			mmSocket = tmp;
			mdevice = dev ;
		}

		@Override
		public void run() {
			try {
				if(mmSocket != null){
				    // Blocks until the link is up or fails; an IOException falls through to the
				    // isConnected check below.
				    mmSocket.connect();
				}
			} catch (IOException e) {e.printStackTrace();}
			
			if(mdevice != null && mmSocket != null && mmSocket.isConnected()){
				// Uses the same lock as Release() and write(), so the IO thread is started only if
				// Release() has not already cancelled this connect.
				synchronized(BluetoothSPP.this){
					// Skips IO setup if Release or a newer getConnect has replaced this thread.
					if(mConnectThread != this) return;
					mConnectThread = null ;
					Get_IO_Stream(mmSocket);
				}
			}else{
				cancel();
				setState(192);
			}
		}
		
		public void cancel() {
			try {
				if(mmSocket != null){
					mmSocket.close();
					// Nulling the socket makes a repeated cancel a no-op.
					mmSocket = null ;
				}

				mdevice = null ;
			} catch (IOException e) {}
		}
	}
	
	/***開始進行IO的資料連結 */	
	private void Get_IO_Stream(BluetoothSocket _socket) {
		Log.i("BluetoothSPP", "Socket connect..^_^");
		mIOStreamThread =  new IOStreamThread(_socket);
		mIOStreamThread.start();
		
	}

	/***寫出資料 */	
	@Override
	public void write(byte[] _data) {
		synchronized(this){
			if(mIOStreamThread != null){
				mIOStreamThread.write(_data);
			}
		}
		
	}

	@Override
	public void Reset_Connect() {
	}

	@Override
	public void Release() {
		synchronized(this){
			// Drops state reports still pending from this connection.
			if(clr_Handler != null) clr_Handler.removeMessages(160);
			clr_Handler = null ;
			DataReceiver = null ;
			
			if(mConnectThread != null){
				// interrupt() alone does not unblock connect() or read(); closing the socket in
				// cancel() makes the blocked call throw.
				mConnectThread.interrupt();
				mConnectThread.cancel();
				mConnectThread = null ;
			}
			
			if(mIOStreamThread != null){
				mIOStreamThread.interrupt();
				mIOStreamThread.cancel();
				mIOStreamThread = null ;	
			}

			context = null ;
			Log.i("BluetoothSPP", "Release().....");
		}
		
	}
	
	/***進行IO串流處理 */
	private class IOStreamThread extends Thread {
    	private final BluetoothSocket mmSocket;
    	private final InputStream mmInStream;
    	private final OutputStream mmOutStream;
    	/**
    	 * Becomes true only when both streams were obtained; cancel clears it to end the read
    	 * loop.
    	 */
    	private boolean bRun = false ;
    	
        public IOStreamThread(BluetoothSocket socket) {
        	InputStream tmpIn = null;
		    OutputStream tmpOut = null;
		    mmSocket = socket;
		
		    try {
		        tmpIn = socket.getInputStream();
		        tmpOut = socket.getOutputStream();  
		    } catch (IOException e) { e.printStackTrace();}
		
		    mmInStream = tmpIn;
		    mmOutStream = tmpOut;
		    
		    if(mmInStream != null && mmOutStream != null){
		    	// Reported from the constructing thread, inside ConnectThread's lock, before this
		    	// thread starts.
		    	setState(196);
		        bRun = true ;
		    }else{
		    	cancel();
		    	setState(192);
		    }
            
        }

        public void run() {
            byte[] buffer = new byte[512];
            int bytes;

            // Keep listening to the InputStream while connected
            while (bRun) {
                try {
					// Read from the InputStream
                	bytes = mmInStream.read(buffer);
					
					if(DataReceiver != null){
						DataReceiver.Rx_Received(buffer, bytes);
					}
                    
                } catch (IOException e) {
                	// Reached when the link drops or cancel closes the socket; after Release the
                	// handler is null, so nothing is posted.
                	setState(192);
                    break;
                }
            }
        }

        public void write(byte[] buffer) {
            try {
                // Write failures are swallowed, so callers get no error signal.
                mmOutStream.write(buffer);
            } catch (IOException e) {}
        }

        public void cancel() {
        	bRun = false ;
        	
        	if (mmSocket != null) {
	            try {
	                mmSocket.close();
	            } catch (IOException e) {}
        	}
        	
        	if (mmInStream != null) {
	            try {
                	mmInStream.close();
	            } catch (IOException e) {}
        	}
        	
        	if (mmOutStream != null) {
	            try {
                	mmOutStream.close();
	            } catch (IOException e) {}
        	}
        }
    }

	

}
