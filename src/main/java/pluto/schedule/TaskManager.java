package pluto.schedule;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

/**
 * 
 * 이 클래스는 주기적으로 Task Queue를 검색, 새로운 Worker Thread를 생성하여 특정 작업을 수행하는 작업관리자이다.
 * 실제 수행될 내용은 Task 인터페이스를 구현하여 새로운 작업을 수행해야 한다.
 * Task 사이에는 의존 관계가 존재할 수 있다.
 * 
 * <p> 이를 위해 boolean depends(String taskid)를 반드시 구현해야 한다.
 * 사용 방법은 
 * <pre>
 *     Properties prop = new Properties();
 *     prop.setProperty(TaskManager.KEY_WORKER_SIZE,"3");
 *     prop.setProperty(TaskManager.KEY_CHECK_INTERVAL,"20000");
 *     TaskManager.init(prop);
 * </pre>
 * 이와 같이 worker.size을 설정하거나 check.interval의 시간을 설정할 수 있다.(미설정시 default값이 설정됨)
 * default 값은 DEFAULT_WORKER_SIZE, DEFAULT_CHECK_INTERVAL로 되어있다
 * <p> 또한 TaskManager를 종료하고자 하는 시점에 TaskManager.unload()를 호출해주는 것이 좋다.
 * <p> 새로운 task를 등록할 시에는 TaskManager.executeTask(Task task)를 호출해주면 된다.
 * 
 * 
 *  <pre>
 *   	이 클래스는 다음과 같은 기능을 제공한다.
 *      - 등록된 Task의 등록여부 및 ID확여 
 *      - 등록된 Task의 Execution에 대한 수행
 *      - 대기중인 Task의 존재여부 확인
 *      
 *   </pre>  
 *        사용예제
 *   <pre>
 *      // TaskManager Initialization
 * 		Properties prop = new Properties();
 * 		prop.setProperty(TaskManager.KEY_WORKER_SIZE,"3");
 * 		prop.setProperty(TaskManager.KEY_CHECK_INTERVAL,"20000"); // TaskManager가 모니터링하는 간격(msx)
 * 		TaskManager.init(prop);
 *      ...
 *      
 *      // execute the task
 *      TaskManager.executeTask(task);
 *      ...
 *      
 *      // Remove TaskManager
 *      TaskManager.unload();
 *    </pre>
 *    
 *   @see TaskWorker
 *   @see Task
 *
 *   TaskWorker Instance를 통해서 실제 작업된다.
 */
public class TaskManager extends ScheduledMonitor {
	private static final Logger log = LoggerFactory.getLogger(TaskManager.class);
    public static ThreadGroup      taskThreadGroup = new ThreadGroup( eMsLocale.EMS_ROOT_THREAD_GROUP, "TaskThreadGroup" );
    public static final String     KEY_WORKER_SIZE = "worker.size";
    public static final String     KEY_CHECK_INTERVAL = "check.interval";
    public static int TASK_THREAD_NUM = 0;
    public static final int        DEFAULT_WORKER_SIZE = 10;
    public static final long       DEFAULT_CHECK_INTERVAL = 30*1000L;
    // workers started and not yet ended, guarded by __INNER_LOCK__
    private static int             RUNNING_WORKER = 0;
    // when a worker's status has changed, use this object to guarant synchronization.  
    private static Object	      __INNER_LOCK__            = new Object() ;
	
	/**
	 * executeTask and isRegistTask throw until init has run. A second init closes the monitor
	 * and replaces singleTaskManager with a newly started one.
	 */
	private static boolean   	  init_flag = false;
	/**
	 * One shared instance is thrown for every null task ID, so its stack trace is always the one
	 * from class initialization.
	 */
	private static NoIDTaskRegistException		__NO_ID_EXCEPTION__ = new NoIDTaskRegistException();
	
	/**
	 * Initialize TaskManager with Properties
	 * 1. KEY_WORKER_SIZE = default size is 10
	 * 2. KEY_CHECK_INTERVAL = default interval is 30 seconds
	 * 
	 * @param Properties prop
	 */
	public static synchronized void init(Object prop) throws Exception{
		Properties tmp = (Properties) prop;
		int size = DEFAULT_WORKER_SIZE;
		long inter = DEFAULT_CHECK_INTERVAL;
		try{
			// A missing or non-numeric worker.size or check.interval is logged, and the default is
			// kept: 10 workers and 30000 ms.
			size = Integer.parseInt(tmp.getProperty(KEY_WORKER_SIZE));
		}catch(Exception ignore){log.error("error", ignore);
		}
		try{
			inter = Integer.parseInt(tmp.getProperty(KEY_CHECK_INTERVAL));
		}catch(Exception ignore){log.error("error", ignore);
		}
		TASK_THREAD_NUM++;
		unload();
		singleTaskManager = new TaskManager(size, inter);
		singleTaskManager.start();
		init_flag = true;
	}
	
	public static void unload() throws Exception {
		if (singleTaskManager != null) {
			singleTaskManager.close();
		}
	}
	
	/**
	 * Task들의 List <code>LinkedList<Task></code>타입의 list
	 */
	private List<Task>  taskList     	= null;
	private int         workerSize;
	private static TaskManager singleTaskManager;
	
	/**
	 * Construct TaskManager with size and check_interval 
     * 
     * @param size int  
     * @param check_interval long 
	 */
	private TaskManager(int size, long check_interval) {
		super(check_interval, "TaskManager"+TASK_THREAD_NUM);
		this.setName( "TaskManager"+TASK_THREAD_NUM );
		this.taskList = new LinkedList<Task>();
		this.workerSize = size;
	}
	
	/**
	 * Register new Task instance
	 * 단, 모든 등록되는 Task는 ID가 non-null type이여야 한다.(그렇지 않을 경우 NoIDTaskRegistException 발생)
	 * 
	 * @param Task
	 * @exception 이미 등록된 ID일 경우
	 * 			  AlreadyRegistTaskException
	 */
	public final static void executeTask(Task work) throws NoIDTaskRegistException, AlreadyRegistTaskException{
		if(!init_flag){
			throw new RuntimeException("TaskManager is not Initialized... First init TaskManager"); 
		}
		// Every access to the list goes through __INNER_LOCK__, which check() also holds, so the
		// duplicate scan and the add are atomic against the monitor.
		synchronized(__INNER_LOCK__){
			String __TARGET_TASK_ID__ = work.getTaskID();
			log.debug("[CURRENT TASK]="+__TARGET_TASK_ID__);
			if( __TARGET_TASK_ID__ == null ) throw __NO_ID_EXCEPTION__;
			Task __CHECK_TASK__ = null;
			Iterator iter = singleTaskManager.taskList.iterator();
			int i = 0;
			while(iter.hasNext()){
				__CHECK_TASK__ = (Task)iter.next();
				i++;
				if(__TARGET_TASK_ID__.equals( __CHECK_TASK__.getTaskID() )){
					log.info("CURRENT TASK="+__TARGET_TASK_ID__+" [" +i+"]TASK="+__CHECK_TASK__.getTaskID());
					throw new AlreadyRegistTaskException( __TARGET_TASK_ID__ + " is already regist" );
				}
			}
			// The task is added before timeToStart runs, so its own ID is already listed. A task
			// that depends on its own ID never starts.
			singleTaskManager.getTaskList().add( work );
			// A task with no listed dependency starts at once in a new worker while fewer than
			// worker.size workers run. Otherwise check() starts it on a later pass.
			if(singleTaskManager.timeToStart( work ) && RUNNING_WORKER < singleTaskManager.workerSize)
			{
				RUNNING_WORKER++;
				new TaskWorker( taskThreadGroup, work ).start();
			}
		}
	}//end method
	
	/**
	 * 등록된 Task가 있는 지를 확인한다.
	 * 
	 * @param Task worker
	 * @return boolean
	 */	
	public final static boolean isRegistTask( Task work ){
		if(!init_flag){
			throw new RuntimeException("TaskManager is not Initialize... First init TaskManager");
		}
		synchronized(__INNER_LOCK__){
			String __TARGET_TASK_ID__ = work.getTaskID();
			// A null ID counts as registered.
			if( __TARGET_TASK_ID__ == null )return true;
			Task __CHECK_TASK__ = null;
			Iterator iter = singleTaskManager.getTaskList().iterator();
			while(iter.hasNext()){
				__CHECK_TASK__ = (Task)iter.next();
				if(__TARGET_TASK_ID__.equals( __CHECK_TASK__.getTaskID() ))
					return true;
			}
		}
		return false;
	}
	/**
	 * 등록된 Task정보로 task 존재 유무를 판별한다.
	 * 
	 * @param String task id
	 * @return boolean
	 */
	public final static boolean isRegistTask( String __TARGET_TASK_ID__ ){
		if(!init_flag){
			throw new RuntimeException("TaskManager is not Initialize... First init TaskManager");
		}
		synchronized(__INNER_LOCK__){
			if( __TARGET_TASK_ID__ == null )return true;
			if(log.isDebugEnabled ()){
				if(log.isDebugEnabled()) log.debug("CHECK ID {}", __TARGET_TASK_ID__);
			}
			
			Task __CHECK_TASK__ = null;
			Iterator iter = singleTaskManager.getTaskList().iterator();
			while(iter.hasNext())
			{
				__CHECK_TASK__ = (Task)iter.next();
				if(log.isDebugEnabled ()){
					if(log.isDebugEnabled()) log.debug("REGIST CHECK {}", __CHECK_TASK__.getTaskID());
				}
				if(__TARGET_TASK_ID__.equals( __CHECK_TASK__.getTaskID() ))
					return true;
			}
		}
		return false;
	}
	/**
	 * 등록된 Task의 ID List를 return한다.
	 * 
	 * @return String
	 */
	public static String getTaskNames(){
		StringBuffer buffer = new StringBuffer(128);
		// There is no init_flag check here. Before init, singleTaskManager is null.
		singleTaskManager.getInternalTaskNames( buffer );
		return buffer.toString();
	}
	
	public void getInternalTaskNames( StringBuffer __BUFFER__ ){
		synchronized(__INNER_LOCK__)
		{
			Iterator it = this.getTaskList().iterator();
			while( it.hasNext() ){
				__BUFFER__.append(it.next().toString());
				__BUFFER__.append("\r\n");
			}
		}
	}
	
	/**
	 * 등록된 작업을 모니터링 하면서 worker를 생성, 작업을 수행한다.
	 */
	protected void check() throws Exception{
		synchronized(__INNER_LOCK__){
			Task task               = null;
			Iterator iter  	        = null;
			boolean start_flag      = false;
			//top level schedule

			
			iter = taskList.iterator();
			while (iter.hasNext()) {

				task       = (Task)iter.next();
				// A started task is removed once it has ended. Until then it gets a new worker on
				// every pass while isValidTime holds and fewer than worker.size workers run, and
				// nothing here waits for an earlier worker of the same task.
				start_flag = task.isStarted();
				
				//Task는 1회 작업이 1일 경우 start, end 별도 설정이 필요한데
				//start 이후 end가 아닌 경우 task를 처리한다.
				if(start_flag){
					if(task.isEnd()){
						//end가 true로 바뀌었으면 TaskManager에서 삭제한다
						log.debug("{} is destroy ", task.getTaskID());
						//Memory Release
						task.destroy();
						// Removing through the iterator keeps it valid, whereas removing from the
						// list directly would throw ConcurrentModificationException.
						iter.remove();
					}else{
						//유효성 체크 - 단 한번만 실행 task가 아니면 start이후 많이 실행되므로 이 gab을 조절할 필요가 있다
						if(task.isValidTime() && RUNNING_WORKER < workerSize){
							log.debug("{} valid time... so execute...", task.getName());
							RUNNING_WORKER++;
							TaskWorker worker = new TaskWorker(taskThreadGroup, task);
							worker.start();
						}else{
							if(log.isDebugEnabled()) log.debug("{} not valid time or no free worker... so skip...", task.getName());
						}
					}
				}else if(timeToStart(task) && RUNNING_WORKER < workerSize) {
					RUNNING_WORKER++;
					TaskWorker worker = new TaskWorker( taskThreadGroup, task );
					worker.start();
				}
			}//end while - schedule
		}//--synchronized
	}//end method	

	/*
	 * TaskWorker 가 끝날 때 부른다: 다음 작업에 worker 하나를 비워 준다.
	 */
	static void workerEnded() {
		synchronized(__INNER_LOCK__){
			RUNNING_WORKER--;
		}
	}

	/*
	 * Task가 실행 가능한 지 Dependency 관계를 통해서 판별
	 *
	 * @param Task task
	 * @return boolean 
	 */
	private boolean timeToStart(Task task) {
		boolean check_result = false;
		Task listedTask = null;
		
		//시작 가능한지 확인 
		Iterator inner_iter = taskList.iterator();
		while (inner_iter.hasNext()) {
			listedTask = (Task)inner_iter.next();
			// The scan stops at the first dependency found, and true means the task must wait. If
			// B depends on "A" while A is still listed, B waits until A ends and is removed.
			check_result = check_result || task.depends(listedTask.getTaskID());
			if(check_result) break;
		}//end while - dependency
		
		return !check_result;
	}
	
	
	
//--- get set
	public List<Task> getTaskList() {
		// This returns the live list, so callers must hold __INNER_LOCK__ while they use it.
		return taskList;
	}
}//end
