package com.elralio.gcs_amap.comms;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

@SuppressLint("DefaultLocale")
public class CopterClient {
	private static byte Ghost_STX = (byte) 25;
	
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	private ICommunicationModule module = null;
	
	private long lastHeartbeatTime = 0;
	
	private boolean isCopterConnected = false;
	private boolean isCopterWriteConnected = false;
	
	private String lastConnectedMac="";
	
	
	ReceiveThread receive = null;

	private class ConnectAsyncTask extends AsyncTask<Object, Void, Boolean> {
		private OnBluetoothConnectListener listener;
		@Override
		protected Boolean doInBackground(Object... params) {
			Log.d(this.getClass().getSimpleName(),"任务开始");
			String mac = (String)params[0];
			listener = (OnBluetoothConnectListener)params[1];
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {  
			    BluetoothAdapter.getDefaultAdapter().enable();  // 打开蓝牙
			} 
			if(module == null){
				Log.d(this.getClass().getSimpleName(),"new BluetoothModule()");
				module = new BluetoothModule();
			}else if(module.isConnected()){
				// The same MAC while connected returns without restarting the receive thread.
				if(mac.equals(module.getRomoteDevice().getAddress())){
					Log.d(this.getClass().getSimpleName(),"请求连接相同的mac");
					
					return true;
				}else{
					Log.d(this.getClass().getSimpleName(),"请求连接不同的mac");
					disconnect();
				}
			}
			Log.d(this.getClass().getSimpleName(),"开始连接 mac = "+mac);
			if(module.connect(mac)) {
				// Stop the old reader before a new one shares the module.
				if(receive != null)
					receive.running = false;
				if(module.getRomoteDevice() != null)
				if(!lastConnectedMac.equals(module.getRomoteDevice().getAddress())){
					// Parameters are fetched again only when the device address changed.
					reGetParams(true);
					lastConnectedMac = module.getRomoteDevice().getAddress();
				}
				receive = new ReceiveThread();
				receive.start();
				notifyDeviceConnected();
				
				Log.d(this.getClass().getSimpleName(),"任务结束1 成功");
				return true;
			}else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(listener != null)
				if(result)
					listener.onSuccess();
				else
					listener.onFailure();
			Log.d(this.getClass().getSimpleName(),"任务结束2");
		}
		
	}
	
	private class ReceiveThread extends Thread {
		public boolean running = true;
		private int readPos = 0;
		private int writePos = 0;
		byte[] readData = new byte[384];
		byte[] savedData = new byte[4096];

		public ReceiveThread() {
		}

		@Override
		public void run() {
			while (running ) {
				int buffLength = module.readByte(readData, 0, readData.length);
				// Clamp to 0..readData.length so the arraycopy below never reads past readData.
				if(buffLength < 0)
					buffLength = 0;
				else if(buffLength > readData.length)
					buffLength = readData.length;
				if(buffLength > 350)
					testLog.onPrint("buffLength : "+buffLength);
				if (buffLength > 0) {
					lastHeartbeatTime = System.currentTimeMillis();
					// Only the first data after a disconnected state notifies listeners.
					if(!isCopterConnected){
						isCopterConnected = true;
						notifyCopterListener(true);
					}
					
					if(!isCopterWriteConnected)
						isCopterWriteConnected = true;
				}

				
				// Append only while the free tail is strictly larger than the new chunk. Otherwise
				// move the unread bytes to the front, and drop them entirely if even that would
				// overflow. Example: readPos 4000, writePos 4090, 300 new bytes gives 90 kept
				// bytes plus 300, so writePos becomes 390.
				if (savedData.length - writePos > buffLength) {
					System.arraycopy(readData, 0, savedData, writePos, buffLength);
					writePos +=  buffLength;
					
				} else {
					if (writePos - readPos + buffLength > savedData.length)
						readPos = writePos;
					System.arraycopy(savedData, readPos, savedData, 0, writePos - readPos);
					System.arraycopy(readData, 0, savedData, writePos - readPos, buffLength);
					writePos = writePos - readPos + buffLength;
					readPos = 0;
					
					
				}

					
				// EH帧信息截取和处理
				while (readPos + 9 < writePos) {
					int length;
					int checksum = 0;
					
					if(savedData[readPos] != Ghost_STX){// 检查帧开始符
						readPos++;
						
						continue;
					}

					
					if(savedData[readPos + 3]  != savedData[readPos +4]){//检查第3和第4字节是否相同
						readPos++;
						
						continue;
					}
					
					
					// The length byte is signed, so values above 127 read as negative and are
					// skipped like zero.
					length = savedData[readPos+1];
					if(length < 1)
					{
						readPos++;
					
						continue;
					}
						
					// 数据不足一个完整数据包，等待更多数据
					if(( writePos - readPos ) < (  6 + length + 2 + 1))
					{

						break;
					}

						
					// A frame is 6 header bytes, then length payload bytes, then 2 CRC bytes. A
					// length of 10 gives 18 bytes. The wait check above asks for one byte more
					// than this.
					final byte[] msgbytes = new byte[length + 6 + 2];
					System.arraycopy(savedData, readPos , msgbytes, 0, msgbytes.length);
					try {
						int CRCValue = crc_calculate(msgbytes);
						// Byte 5 is masked to 0..255 to pick the table entry that is folded into
						// the CRC.
						checksum = crc_accumulate(GHOST_MESSAGE_CRCS[msgbytes[5]&0xFF], CRCValue);
					} catch (Exception e) {
						checksum = 0;
						testLog.onPrint("check sum error");
					}

					// 校验成功，生成消息
					if (msgbytes[msgbytes.length - 2] == (byte) (checksum & 0xFF)
							&& msgbytes[msgbytes.length - 1] == (byte) (checksum >> 8)) {
						GhostMessage msg = receivedByte(msgbytes);

						
						if(msg != null)
							notifyNewMessage(msg);
						
						readPos += msgbytes.length;
						
						
					} else {
						// CRC校验错误 处理
						testLog.onPrint("校验失败");
						// On a mismatch, advance one byte so the next frame start can still be
						// found.
						readPos++;

					}
					
				}
				
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		
		private void notifyNewMessage(GhostMessage message){
			// Handing off through mMessenger moves delivery off this reader thread.
			Message msg = Message.obtain(null, 20);
			Bundle data = new Bundle();
			
			data.putSerializable("msg", message);
			msg.setData(data);
			
			try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public TestLog testLog = new TestLog() {
		
		@Override
		public void onPrint(String str) {
			Log.d("CopterClient",str);
		}
	};

	
	public enum ReadParamError {
		GHOST1_0, TIMEOUT, DISCONNECTED
	};

	public static enum CameraStatus {
        off(0), standby(0x10), recording(0x11), busy(0x12), wifi(0x20), usb(0x30);

        public int value;

        CameraStatus(int value) {
            this.value = value;
        }

        public static CameraStatus getInstance(int status) {
            // Unknown codes fall back to standby.
            CameraStatus result = CameraStatus.standby;
            switch (status){
                case 0:
                    result = CameraStatus.off;
                    break;
                case 0x10:
                    result = CameraStatus.standby;
                    break;
                case 0x11:
                    result = CameraStatus.recording;
                    break;
                case 0x12:
                    result = CameraStatus.busy;
                    break;
                case 0x20:
                    result = CameraStatus.wifi;
                    break;
                case 0x30:
                    result = CameraStatus.usb;
                    break;
            }
            return result;
        }
    };

    public interface OnCameraStatusChangedListener{
        void onCameraStatusChanged();
    }
	
};
