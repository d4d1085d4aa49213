package com.lanrarix.aws.autoscale;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Reference-counts running jobs by id, so AWS is called only when the job count goes from 0 to 1
 * or from 1 to 0. The class-level synchronized methods guard the shared static map.
 */
public class InstanceProtectionManager {
  private static HashMap<String, String> activeJobs = new HashMap<String, String>();
  private static final Logger log = LogManager.getLogger(InstanceProtectionManager.class);
  
  /**Enables Auto-scaling instance protection (if another job is already running, protection is assumed to be enabled) */
  public synchronized static boolean enableInstanceProtection(String uniqueId, String comment)
  {
    logJobs();
    log.info("Adding new Job:"+uniqueId+" Comment:"+comment);
    // A duplicate id is not added again. With one job running, enabling the same id again still
    // makes a fresh AWS call.
    if(activeJobs.containsKey(uniqueId))
    {
      log.error("Job ID already exists:"+uniqueId);
    }
    else
    {
      activeJobs.put(uniqueId, comment);
    }
    
    //If more than 1 job... there's no need to call AWS as protection is already enabled
    if(activeJobs.size()>1)
    {
      log.info("Other jobs currently running. Autoscaling Instance Protection already enabled.");
      // Protection is assumed to be on here, and true is returned without asking AWS.
      return true;
    }
    else
    {
      return AutoScaleManager.getInstance().enableInstanceProtection();
    }
  }
  /**Disables Auto-scaling instance protection once all running jobs are complete*/
  public synchronized static boolean disableInstanceProtection(String uniqueId)
  {
    logJobs();
    log.info("Removing Job:"+uniqueId);
    // If the id is unknown nothing is removed, but an empty map still leads to a disable call.
    if(!activeJobs.containsKey(uniqueId))
    {
      log.error("Job ID doesn't exist:"+uniqueId);
    }
    else
    {
      activeJobs.remove(uniqueId);
    }
    
    //If any jobs remain, protection must stay enabled
    if(activeJobs.size()>0)
    {
      log.info("Other jobs currently running. Autoscaling Instance Protection cannot be disabled.");
      // False here means protection stays enabled for the other jobs.
      return false;
    }
    else
    {
      return AutoScaleManager.getInstance().disableInstanceProtection();
    }
  }
  
  private static void logJobs()
  {
    log.info("Currently running jobs:");
    for(Map.Entry<String, String> job : activeJobs.entrySet())
    {
      log.info("ID:"+job.getKey()+" Comment:"+job.getValue());
    }
  }
}
