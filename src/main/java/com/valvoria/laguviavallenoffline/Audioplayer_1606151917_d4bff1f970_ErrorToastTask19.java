package com.valvoria.laguviavallenoffline;

import android.widget.Toast;

final class Audioplayer_1606151917_d4bff1f970_ErrorToastTask19
  implements Runnable
{
  final Audioplayer_1606151917_d4bff1f970 activity;
  
  Audioplayer_1606151917_d4bff1f970_ErrorToastTask19(Audioplayer_1606151917_d4bff1f970 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed as on success, but a long toast is shown instead of dialog 2.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
