/*
 * Checks the command-line arguments before starting Spring Boot. main calls checkArgs; if that
 * fails, printUsage logs the expected form and the process exits. Otherwise the arguments are kept
 * in APP_ARGS and passed to SpringApplication.run. Component scanning covers three base packages,
 * servlet security auto-configuration is excluded, and caching and scheduling are switched on.
 */
package com.norvalio.main;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 应用入口，启用缓存与定时任务
 */
@SpringBootApplication(exclude = {SecurityAutoConfiguration.class},
		scanBasePackages = { "com.norvalio.main","com.norvalio.external","org.activiti.rest"})
@EnableCaching
@EnableScheduling
public class Application {

	private static Logger logger = LoggerFactory.getLogger(Application.class);
	public static String[] MUST_ARGS = new String[]{"--homepath"};
	public static String[] APP_ARGS = new String[0];
	private static String PROGRAM_USAGE = "java -jar norvalio.jar {}";

	public static void main(String[] args) throws Exception {
		if(!checkArgs(args)){
			printUsage();
			// Exits with status 0 even though the arguments were rejected.
			System.exit(0);
		}
		// Kept before startup so other code can read the validated arguments statically.
		APP_ARGS = args;
		SpringApplication.run(Application.class, args);
	}

	/**
	 * 判断运行参数是否合法
	 */
	public static boolean checkArgs(String[] args){
		Map<String,String> argsMap = new HashMap<>();
		for(String arg : args){
			if(arg.startsWith("--") && arg.indexOf("=") != -1){
				// Limit 2 splits at the first '=' only, so '--homepath=/a=b' gives key
				// '--homepath' and value '/a=b'; a repeated key keeps its last value.
				String[] params = arg.split("=", 2);
				argsMap.put(params[0],params[1]);
			}else{
				logger.error("Args pattern error, e.g. --key1=value1 --key2=value2");
				return false;
			}
		}

		// An empty argument list passes the first loop but fails here, while '--homepath=' with an
		// empty value still passes.
		for(String arg : MUST_ARGS){
			if(!argsMap.containsKey(arg)){
				logger.error("Must args not satisfied; need {}", arg);
				return false;
			}
		}

		return true;
	}

	/**
	 * 打印启动项帮助
	 */
	public static void printUsage(){
		StringBuilder args = new StringBuilder();
		for(String arg : MUST_ARGS){
			args.append(arg+"=somevalue ");
		}
		// With the current MUST_ARGS this logs 'java -jar norvalio.jar --homepath=somevalue ',
		// including the trailing space.
		logger.info(PROGRAM_USAGE,args);
	}
}
