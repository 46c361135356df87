package com.valvoria.laguviavallenoffline;

import android.widget.Toast;

/**
 * Hides dialog 3 and tells the user that track info could not be read.
 */
final class Audioplayer_1614005972_6845626974$19
  implements Runnable
{
  final Audioplayer_1614005972_6845626974 player;
  
  Audioplayer_1614005972_6845626974$19(Audioplayer_1614005972_6845626974 player)
  {
    this.player = player;
  }
  
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
  }
}
