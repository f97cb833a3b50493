package com.symeria.SoundRacerFree;

 class TabbedPeriodicRefreshTask implements Runnable {

     final EngineSoundActivity3 activity;

     TabbedPeriodicRefreshTask(EngineSoundActivity3 activity) {
         this.activity = activity;
     }

     /**
      * A 100 ms tick that reposts itself; the gear state updates only while enabled is true.
      */
     public void run() 
     {
    	 if(activity.enabled){activity.updateGearState();}
    	 activity.handler.postDelayed(this, 100);
     }
}
