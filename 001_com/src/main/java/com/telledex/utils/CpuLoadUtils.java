/*
 * Measures CPU usage from /proc by reading counters twice about 360 ms apart and dividing the
 * growth in a process's or thread's ticks, or in each CPU line's busy time, by the growth in total
 * CPU time; results are fractions, not percentages. getCpuStat supplies both snapshots for the
 * per-process and per-CPU queries, CpuStat and ProcessCpuStat parse the lines, and
 * getTopThreadInProcess ranks one process's threads the same way. Failures are logged or swallowed
 * and give 0, an empty array or an empty list. getTopThreadByTOP instead returns the raw text
 * printed by top.
 */
package com.telledex.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class CpuLoadUtils {
	private static final String TAG = "CpuLoading";
	
	//读取/proc/*/stat文件，获取cpu使用率相关数据
	//先读取两遍，保持时间差相同
	private static List<List<String>> getCpuStat(int pid) {
		// Returns four lists in order: old cpu lines, old process stat line, new cpu lines, new
		// process stat line; an empty list means any read failed.
		RandomAccessFile cpuStatFile = null;
		RandomAccessFile processCpuStatFile = null;
		List<String> old_total_cpu = null;
		List<String> old_process_cpu = null;
		List<String> new_total_cpu = null;
		List<String> new_process_cpu = null;
		try {
			cpuStatFile = new RandomAccessFile("/proc/stat", "r");
			processCpuStatFile = new RandomAccessFile("/proc/" + String.valueOf(pid) + "/stat", "r");
			
			old_total_cpu = new ArrayList<String>();
			old_process_cpu = new ArrayList<String>();
			
			String load = cpuStatFile.readLine();
			// Collects the leading block of lines starting with "cpu", the aggregate line followed
			// by one per core; a null from readLine at end of file would throw and end in the
			// empty result.
			while(load.startsWith("cpu")) {
				old_total_cpu.add(load);
				load = cpuStatFile.readLine();
			}
			old_process_cpu.add(processCpuStatFile.readLine());
			
			try {
				// Both the totals and the process times are measured across this same gap, so
				// their ratio compares like with like; an interrupt is ignored.
				Thread.sleep(360);
			} catch (Exception e) {}
			
			// Rewinding the same handles rereads the files, and procfs regenerates their content
			// on each read, so this pass sees fresh counters.
			cpuStatFile.seek(0);
			processCpuStatFile.seek(0);
			
			new_total_cpu = new ArrayList<String>();
			new_process_cpu = new ArrayList<String>();
			
			load = cpuStatFile.readLine();
			while (load.startsWith("cpu")) {
				new_total_cpu.add(load);
				load = cpuStatFile.readLine();
			}
			new_process_cpu.add(processCpuStatFile.readLine());
			
			cpuStatFile.close();
			processCpuStatFile.close();
			return new ArrayList<List<String>>(Arrays.asList(old_total_cpu,old_process_cpu,new_total_cpu,new_process_cpu));
		} catch (Exception e) {
			Log.w(TAG, "exception", e);
		} finally {
			if(cpuStatFile != null) {
				try {
					cpuStatFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(processCpuStatFile != null) {
				try {
					processCpuStatFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return new ArrayList<List<String>>();
	}
	
	public static float getProcessCpuLoad(int pid) {
		float result = 0.0f;
		List<List<String>> cpuLoad = getCpuStat(pid);
		if(cpuLoad.size() == 0) {
			//读取文件失败，返回0
			return result;
		}
		try{
			String old_total_cpu;
			String old_process_cpu;
			String new_total_cpu;
			String new_process_cpu;
			// Only index 0 of each cpu list is used, the aggregate line summed over all cores, so
			// the result is the process's share of the whole machine: 90 process ticks over 900
			// total ticks gives 0.1.
			old_total_cpu = cpuLoad.get(0).get(0);
			old_process_cpu = cpuLoad.get(1).get(0);
			new_total_cpu = cpuLoad.get(2).get(0);
			new_process_cpu = cpuLoad.get(3).get(0);
			
			CpuStat oldCpuStat = CpuStat.buildCpuLoad(old_total_cpu);
			CpuStat newCpuStat = CpuStat.buildCpuLoad(new_total_cpu);
			ProcessCpuStat oldProcessCpuStat = ProcessCpuStat.buildProcessCpuLoad(old_process_cpu);
			ProcessCpuStat newProcessCpuStat = ProcessCpuStat.buildProcessCpuLoad(new_process_cpu);
				
			result = calculateProcessCpuLoad(oldCpuStat,  oldProcessCpuStat, newCpuStat, newProcessCpuStat);
		} catch (Exception e) {
			Log.w(TAG, "getProcessCpuLoad exception", e);
		}
		return result;
	}
	
	private static float calculateProcessCpuLoad(CpuStat oldCpuStat, 
			ProcessCpuStat oldProcessCpuStat, CpuStat newCpuStat, ProcessCpuStat newProcessCpuStat) {
		// Any snapshot that failed to parse makes the result 0 instead of a ratio built from
		// zeroed fallbacks.
		if(!oldCpuStat.isValid() 
				|| !oldProcessCpuStat.isValid() 
				|| !newCpuStat.isValid() 
				|| !newProcessCpuStat.isValid()) {
			return 0.0f;
		}
		float processCpuLoadPercentage = 
				(newProcessCpuStat.cpuTime - oldProcessCpuStat.cpuTime) 
				/ (float) (newCpuStat.cpuTotalTime - oldCpuStat.cpuTotalTime);
		
		return processCpuLoadPercentage;
	}
	
	public static float[] getAllCpuLoad() {
		int selfPid = android.os.Process.myPid();
		List<List<String>> cpuLoad = getCpuStat(selfPid);
		if(cpuLoad.size() == 0) {
			return new float[0];
		}
		try {
			List<String> old_cpu = cpuLoad.get(0);
			List<String> new_cpu = cpuLoad.get(2);
			
			// Uses the shorter list in case the number of cpu lines differs between the two reads;
			// index 0 of the result is the aggregate line, later indices follow /proc/stat order.
			int cpuNumber = Math.min(old_cpu.size(),new_cpu.size());
			float[] cpuArray = new float[cpuNumber];
			for(int i=0;i<cpuNumber;i++) {
				CpuStat oldCpuStat = CpuStat.buildCpuLoad(old_cpu.get(i));
				CpuStat newCpuStat = CpuStat.buildCpuLoad(new_cpu.get(i));
				cpuArray[i] = getCpuLoad(oldCpuStat,newCpuStat);
			}
			return cpuArray;
			
		} catch (Exception e) {
			Log.w(TAG, "getAllCpuLoad exception", e);
		}
		//格式异常时，返回空数组
		return new float[0];
	}
	
	private static float getCpuLoad(CpuStat oldCpuStat, CpuStat newCpuStat) {
		if(!oldCpuStat.isValid() || !newCpuStat.isValid()) {
			return 0.0f;
		}
		
		// Busy share of one cpu line: work rising 300 while total rises 1200 gives 0.25.
		float cpuLoadPercentage = 
				(newCpuStat.cpuWorkTime - oldCpuStat.cpuWorkTime) 
				/ (float) (newCpuStat.cpuTotalTime - oldCpuStat.cpuTotalTime);
		
		return cpuLoadPercentage;
	}
	
	public static class CpuStat {
		public long cpuTotalTime;

		public long cpuIdleTime;

		public long cpuWorkTime;
		
		private CpuStat(long totalTime, long idleTime, long workTime) {
			cpuTotalTime = totalTime;
			cpuIdleTime = idleTime;
			cpuWorkTime = workTime;
		}
		
		public boolean isValid() {
			// All three counters must be positive, so the zeroed fallback from a parse failure is
			// rejected, as is any line whose idle counter is zero.
			return cpuTotalTime > 0 && cpuIdleTime > 0 && cpuWorkTime > 0;
		}
		
		public static CpuStat buildCpuLoad(String stat) {
			CpuStat cpuStat;
			try {
				// Splitting on runs of spaces copes with the double space after the aggregate
				// "cpu" label. Fields 1 to 7 are user, nice, system, idle, iowait, irq, softirq;
				// work sums all but idle at index 4, so iowait counts as busy and later fields are
				// ignored.
				String[] toks = stat.split(" +");
				long idle = Long.parseLong(toks[4]);
				long work = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
						+ Long.parseLong(toks[3]) + Long.parseLong(toks[5])
						+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]);
				long total = idle + work;
				cpuStat = new CpuStat(total, idle, work);
			} catch (Exception e) {
				Log.w(TAG, "buildCpuLoad exception", e);
				cpuStat = new CpuStat(0, 0, 0);
			}
			return cpuStat;
		}
	}
	
	/**
	 * Parsed from a /proc/<pid>/stat or task stat line; for task entries the pid field holds the
	 * thread id, and "-1" marks a parse failure.
	 */
	public static class ProcessCpuStat implements Comparable<ProcessCpuStat> {
		public String pid;
		public String processName;
		public long cpuTime;
		public float cpuLoad;
		
		public boolean isValid() {
			return !"-1".equals(pid);
		}
		
		private ProcessCpuStat(String pid, String threadName, long cpuTime) {
			this.pid = pid;
			this.processName = threadName;
			this.cpuTime = cpuTime;
		}
		
		public static ProcessCpuStat buildProcessCpuLoad(String stat) {
			ProcessCpuStat processCpuStat;
			try {
				// Fields 13 and 14 are utime and stime in clock ticks; the split assumes the
				// parenthesised name holds no spaces, and the name keeps its parentheses.
				String[] toks = stat.split(" +");
				String pid = toks[0];
				String processName = toks[1];
				long cpu_time = Long.parseLong(toks[13]) + Long.parseLong(toks[14]);
				processCpuStat = new ProcessCpuStat(pid, processName, cpu_time);
			} catch (Exception e) {
				Log.w(TAG, "buildProcessCpuLoad exception", e);
				String pid = "-1";
				String processName = "format_error_process";
				long cpu_time = 0;
				processCpuStat = new ProcessCpuStat(pid, processName, cpu_time);
			}
			return processCpuStat;
		}

		@Override
		public int compareTo(ProcessCpuStat another) {
			 // Descending by cpuTime, so TreeSet iteration yields the heaviest first; a TreeSet
			 // treats a comparison of 0 as a duplicate, so of two threads with equal cpuTime only
			 // the first added is kept.
			 return (int)(another.cpuTime - this.cpuTime);
		}
	}
	
	/**
	 * Returns at most maxThreadNumber threads of the process, heaviest first, ranked by ticks used
	 * during a 360 ms window, each with cpuLoad as its share of total machine time; threads absent
	 * from the first pass are dropped, and exceptions in the sampling phase are swallowed.
	 */
	public static ProcessCpuStat[] getTopThreadInProcess(int pid, int maxThreadNumber) {
		//找出cpu消耗时间最长的maxThreadNumber个线程
		SortedSet<ProcessCpuStat> topConsumingThread = new TreeSet<ProcessCpuStat>();
		//记录设置pid之后的线程，过滤掉后面新启动的无效线程
		Map<String,ProcessCpuStat> threadMap = new HashMap<String,ProcessCpuStat>();
		
		File threadFolder = new File("/proc/" + pid + "/task");
		File[] threadInfoFolders = threadFolder.listFiles();
		if (threadInfoFolders != null) {
			for (File threadInfoFolder : threadInfoFolders) {
				String threadStat = "";
				threadStat = CommonUtil.getFileNodeContent(threadInfoFolder.getAbsolutePath() + "/stat");
				ProcessCpuStat threadCpuLoad = ProcessCpuStat.buildProcessCpuLoad(threadStat);
				threadMap.put(threadCpuLoad.pid, threadCpuLoad);
			}
		}
		
		RandomAccessFile cpuStatFile = null;
		ProcessCpuStat[] topConsumingThreadArray = new ProcessCpuStat[0];
		try {
			cpuStatFile = new RandomAccessFile("/proc/stat", "r");
			
			// Only the aggregate line is needed, since each thread's share is taken against total
			// time over all CPUs.
			String old_total_cpu = cpuStatFile.readLine();
			
			Thread.sleep(360);
			
			cpuStatFile.seek(0);
			
			threadInfoFolders = threadFolder.listFiles();
			if (threadInfoFolders != null) {
				for (File threadInfoFolder : threadInfoFolders) {
					String threadStat = "";
					threadStat = CommonUtil.getFileNodeContent(threadInfoFolder.getAbsolutePath() + "/stat");
					ProcessCpuStat newThreadCpuLoad = ProcessCpuStat.buildProcessCpuLoad(threadStat);
					if(threadMap.containsKey(newThreadCpuLoad.pid)) {
						ProcessCpuStat oldThreadCpuLoad = threadMap.get(newThreadCpuLoad.pid);
						//计算增量
						newThreadCpuLoad.cpuTime -= oldThreadCpuLoad.cpuTime;
						topConsumingThread.add(newThreadCpuLoad);
					}
				}
			}
			
			String new_total_cpu = cpuStatFile.readLine();

			cpuStatFile.close();
			
			CpuStat oldCpuStat = CpuStat.buildCpuLoad(old_total_cpu);
			CpuStat newCpuStat = CpuStat.buildCpuLoad(new_total_cpu);
			
			// Sized to the smaller of the limit and the ranked count, so the loop fills every
			// slot.
			topConsumingThreadArray = new ProcessCpuStat[Math.min(maxThreadNumber, topConsumingThread.size())];
			
			Iterator<ProcessCpuStat> iterator = topConsumingThread.iterator();
			int count = 0;
			
			while (iterator.hasNext() && count < maxThreadNumber) {
				ProcessCpuStat temp = iterator.next();
				// 20 thread ticks over 800 total ticks gives 0.025.
				temp.cpuLoad = temp.cpuTime/(float)(newCpuStat.cpuTotalTime - oldCpuStat.cpuTotalTime);;
				topConsumingThreadArray[count] = temp;
				count ++;
			}
		} catch (Exception e) {
		} finally {
			if(cpuStatFile != null) {
				try {
					cpuStatFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return topConsumingThreadArray;
	}
	
	//通过top命令获取占用时间最长的线程
	public static String getTopThreadByTOP() {
		// Runs top once and returns its output with a newline before each line; on failure returns
		// whatever was read so far, possibly an empty string.
		Process mTopProc = null;
		BufferedReader topReader = null;
		StringBuffer topContent = new StringBuffer();
		try {
			// 执行命令top
			mTopProc = Runtime.getRuntime().exec("top -m 7 -t -n 1"); // 取前面7条,-m 表示前几个，-n表示更新次数

			String topLine = null;
			// 获取命令执行后的结果，通过输出流获得
			topReader = new BufferedReader(new InputStreamReader(mTopProc.getInputStream()));
			// 开始读
			while ((topLine = topReader.readLine()) != null) {
				topContent.append("\n" + topLine);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing all three process streams and destroying the process releases its pipes and
			// ends top if it is still running.
			if (mTopProc != null) {
				InputStream is = mTopProc.getInputStream();
				InputStream es = mTopProc.getErrorStream();
				OutputStream os = mTopProc.getOutputStream();
				try {
					is.close();
					os.close();
					es.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mTopProc.destroy();
			}
			
			if (topReader != null){
				try {
					topReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return topContent.toString();
	}
}
