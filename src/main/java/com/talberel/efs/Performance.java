/*
 * Runs a write load test: after init and creating one bucket, it starts 100 threads, each creating
 * its own file in that bucket and writing 1,073,741,824 zero bytes in 20,480-byte chunks through
 * the shared EFileSystem. The main thread does not join the writers; it sleeps a fixed 600,000 ms
 * (ten minutes) and then prints the end marker whether or not they have finished.
 */
package com.talberel.efs;

import com.talberel.efs.struct.EFSConfig;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class Performance {

	public static void main(String[] args) {
        EFSConfig.ByReference cfg = new EFSConfig.ByReference();
        
        cfg.address = args.length >= 1 ? args[0] :  "203.0.113.10";
    	cfg.port = 38100;
    	cfg.userName = "root";
    	cfg.password = "<password>";
    	
    	//纠删码参数 ecn + ecm
    	int ecn = args.length >= 2 ? Integer.valueOf(args[1]).intValue() : 4;
    	int ecm = args.length >= 3 ? Integer.valueOf(args[2]).intValue() : 1;
    	boolean isBig = args.length >= 4 ? Integer.valueOf(args[3]).intValue() != 0 : true;
    	
    	System.out.println("\n FileConfig ec: " + ecn + "+" + ecm + "; big: " + isBig);
    	
    	System.out.println("\ninit...EFSConfig: " + cfg);    	
    	
    	EFileSystem system = new EFileSystem();
    	//初始化
    	if(!system.init(cfg)) {
    		throw new RuntimeException("init efs failed");
    	}

    	//生成要创建桶的名字
    	String bucketName = "EFSAdapter_Java_Bucket" + SimpleDateFormat.getDateInstance().format(Calendar.getInstance().getTime()) + Math.random();
    	System.err.println("create bucketName: " + bucketName);
    	
    	//创建桶
    	Bucket bucket = system.createBucket(bucketName);
    	if (bucket == null)
    	{
    		throw new RuntimeException("create bucket failed");
    	}
    	
    	System.err.println(bucket.getName());
    	bucket.close();//关闭桶
    	
    	System.err.println("===========================start===========================");
    	// Each iteration only starts a writer thread and returns at once, so all 100 files are
    	// written concurrently.
    	for (int i = 0; i < 100; i++)
    	{
    	
    		//生成要创建的文件名
    		String fileName = bucketName + '/' + "EFSAdapter_Java_File" + SimpleDateFormat.getDateInstance().format(Calendar.getInstance().getTime()) + Math.random() + "_" + i;
    	
    		createFilePerThread(system,fileName,ecn, ecm, isBig);
    	}
    	
    	//等待写线程执行
    	try {
			Thread.sleep(10 * 60 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	
    	
    	System.err.println("===========================over===========================");
	}
	

	//每个文件一个线程写数据
	public static void createFilePerThread(EFileSystem system, String fileName, int ecn, int ecm, boolean isBig)
	{
		System.err.println("create fileName: " + fileName);
		
		//线程体
	    Thread t = new Thread(){
	        @Override
	        public void run() {
	            super.run();
	            //创建文件
	            File file = system.createFile(fileName, ecn, ecm, isBig);
	            if (file == null)
	            {
	            	// A failure here ends only this thread; the other writers keep running.
	            	throw new RuntimeException("create file failed");
	            }
	            System.err.println(file.getName());
	            //写数据
	            int fileLen = 1024 * 1024 * 1024;
	            
	            int bufLen = 20 * 1024;         
	            byte[] writeBuffer = new byte[bufLen];
	            Arrays.fill(writeBuffer, 0, bufLen, (byte)0);

	            int remain = fileLen;
	            int ret = 0;
	            //循环写
	            do {
	            	// Writes full 20,480-byte chunks until less remains, e.g. after 52,428 full
	            	// chunks the last call writes the remaining 16,384 bytes.
	            	ret = file.write(writeBuffer, 0, remain > bufLen ? bufLen : remain);
	            	//写失败
	            	if (ret == -1) {
	            		System.err.println("write error!!");
	            		break;
	            	} 
	            	//未写入数据时稍等
	            	else if(ret == 0) {
	            		// A write of 0 bytes waits 20 ms and retries with remain unchanged.
	            		try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	            	}
	            	
	            	remain -= ret;
	            } while(remain > 0);
	            
	            //关闭文件
	            file.close();
	        }
	    };
	    t.start();
	}

}
