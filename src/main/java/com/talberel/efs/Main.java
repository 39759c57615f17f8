/*
 * Runs an end-to-end check against one server: it initializes an EFileSystem, sets and reads back
 * several options, creates a bucket and a file in it, writes a 51,200,000-byte pattern, reopens
 * the file read-only, reads it back and compares, then removes the file and bucket and lists what
 * remains. Command-line arguments optionally override the address, the erasure-code pair and the
 * big-file flag. Any failed step throws a RuntimeException and ends the run.
 */
package com.talberel.efs;

import com.talberel.efs.constants.EFSFileMode;
import com.talberel.efs.constants.EFSLogLevel;
import com.talberel.efs.constants.EFSOption;
import com.talberel.efs.struct.EFSConfig;
import com.talberel.efs.struct.EFSFileStat;
import com.talberel.efs.struct.EFSSystemInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Main {

	public static void main(String[] args) {
    	
        EFSConfig.ByReference cfg = new EFSConfig.ByReference();
        
        // args[0], when given, replaces the default server address.
        cfg.address = args.length >= 1 ? args[0] :  "203.0.113.10";
    	cfg.port = 38100;
    	cfg.userName = "root";
    	cfg.password = "<password>";
    	
    	//纠删码参数 ecn + ecm
    	int ecn = args.length >= 2 ? Integer.valueOf(args[1]).intValue() : 4;
    	// args[1] to args[3] are parsed with Integer.valueOf, so a non-numeric argument throws
    	// NumberFormatException; for args[3] any non-zero value selects big mode, e.g. "0" gives
    	// false.
    	int ecm = args.length >= 3 ? Integer.valueOf(args[2]).intValue() : 1;
    	boolean isBig = args.length >= 4 ? Integer.valueOf(args[3]).intValue() != 0 : true;
    	
    	System.out.println("\n FileConfig ec: " + ecn + "+" + ecm + "; big: " + isBig);
    	
    	System.out.println("\ninit...EFSConfig: " + cfg);    	
    	
    	EFileSystem system = new EFileSystem();
    	//初始化
    	if(!system.init(cfg)) {
    		throw new RuntimeException("init efs failed");
    	}
    	
    	//获取系统信息
    	EFSSystemInfo info = system.getSystemInfo();
    	System.err.println(info);
    	
    	//设置缓存大小
    	System.err.println("Set Buffer Size 1000");
    	system.setOptions(EFSOption.efsBufferSize, 1000);
    	System.err.println("Buffer Size: " + system.getOptions(EFSOption.efsBufferSize));
    	//并发上传数目
    	System.err.println("Set Concurrent 5");
    	system.setOptions(EFSOption.efsConcurrent, 5);
    	System.err.println("Concurrent: " + system.getOptions(EFSOption.efsConcurrent));
    	
    	//设置日志等级:FATALF,ERRORF,WARNF,INFOF,DEBUGF
    	System.err.println("Set Log Level FATALF");
    	system.setOptions(EFSOption.efsLogLevel, EFSLogLevel.FATALF);
    	System.err.println("LogLevel: " + system.getOptions(EFSOption.efsLogLevel));
    	
    	//以数字设置日志等级
    	System.err.println("Set log level 10");
    	// getOptions returns a level only when the stored value lies between the FATALF and DEBUGF
    	// ordinals, so the next line prints null if 10 is kept and falls outside that range.
    	system.setOptions(EFSOption.efsLogLevel, 10);
    	System.err.println("LogLevel: " + system.getOptions(EFSOption.efsLogLevel));
    	
    	//请求超时时间
    	System.err.println("Set Timeout 5000");
    	system.setOptions(EFSOption.efsTimeOut, 5000);
    	System.err.println("TimeOut: " + system.getOptions(EFSOption.efsTimeOut));
    	
    	//日志输出路径
    	System.err.println("Set Log Output ./log/");
    	system.setOptions(EFSOption.efsLogOutput, "./log/");
    	System.err.println("LogOutput: " + system.getOptions(EFSOption.efsLogOutput));
    	
    	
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
    	
    	//生成要创建的文件名
    	String fileName = bucketName + '/' + "EFSAdapter_Java_File" + SimpleDateFormat.getDateInstance().format(Calendar.getInstance().getTime()) + Math.random();
    	System.err.println("create fileName: " + fileName);
    	
    	//创建文件
    	File file = system.createFile(fileName, ecn, ecm, isBig);
    	if (file == null)
    	{
    		throw new RuntimeException("create file failed");
    	}
    	System.err.println(file.getName());
    	//写数据
    	int fileLen = 50 * 1024 * 1000;
    	
    	byte[] writeBuffer = new byte[fileLen];
    	for(int i = 0; i < fileLen; ++i) {
        	// The cast wraps every 256 bytes, giving a repeating 0..127, -128..-1 pattern, so
        	// misplaced bytes show up in the final comparison.
        	writeBuffer[i] = (byte)i;
    	}
    
    	int remain = fileLen;
    	int ret = 0;
    	//循环写
    	do {
    		// The offset advances by what was already written, e.g. after a first write of
    		// 1,048,576 bytes remain is 50,151,424 and the next call starts at offset 1,048,576.
    		ret = file.write(writeBuffer, fileLen - remain, remain);
    		//写失败
    		if (ret == -1) {
    			System.err.println("write error!!");
    			break;
    		} 
    		remain -= ret;
    		
    		System.err.println("writed: " + ret + " remain: " + remain);
    	} while(remain > 0);
    	
    	//关闭文件
    	file.close();
    	
    	//只读模式打开
    	file = system.openFile(fileName, EFSFileMode.fileModeRead);
    	
    	byte[] readBuffer =  new byte[fileLen];
    	remain = fileLen;
    	do {
    		ret = file.read(readBuffer, fileLen - remain, remain);
    		//读失败
    		if (ret == -1) {
    			System.err.println("read error!");
    			break;
    		} 
    		//文件读完
    		else if (ret == -2) {
    			System.err.println("read file end!");
    			break;
    		} 
    		
    		remain -= ret;
    		
    		System.err.println("readed: " + ret + " remain: " + remain);
    	} while(remain > 0);
    	
    	//比较读数据和写数据
    	boolean equals = Arrays.equals(writeBuffer, readBuffer);
    	if(!equals) {
    		throw new RuntimeException("read data not equels with write data");
    	}
    	
    	// The stat is fetched while the read handle is still open, before the close below.
    	EFSFileStat stat = file.getFileStat();
    	System.err.println(stat);
    	
    	file.close();
    	
    	//删除文件
    	if (!system.removeFile(fileName))
    	{
    		throw new RuntimeException("remove file failed");
    	}  
    	
    	//删除桶
    	if (!system.removeBucket(bucketName))
    	{
    		throw new RuntimeException("remove bucket failed");
    	}
    	
    	//获取所有桶名
    	List<String> bucketList = system.getAllBucket();
    	for(String s : bucketList) {
    		System.err.println("bucket: " + s);
    		
    		//打开桶
    		Bucket tmp = system.getBucket(s);
    		
    		//获取桶下的所有文件名
    		List<String> fileList = tmp.getAllBucketFile();
    		for(String fn : fileList) {  
    			System.err.println("\tbucketFile: " + s + "/" + fn);
    		}
    		tmp.close();
    	}
    	
    	system.close();
    	
    	System.err.println("===========================");
  
	}

}
