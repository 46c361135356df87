package com.valvoria.laguviavallenoffline;

final class Audioplayer_1606151917_d4bff1f970_TrackInfoListener17
  implements TrackInfoListener
{
  final Audioplayer_1606151917_d4bff1f970 activity;
  final AudioItem item;
  
  Audioplayer_1606151917_d4bff1f970_TrackInfoListener17(Audioplayer_1606151917_d4bff1f970 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. Title and path always come from the item.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.infoTitle = this.item.title;
    // A null trackInfo blanks artist, album and genre instead of leaving earlier values.
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    this.activity.refreshTrackViews();
    this.activity.hasTrackInfo = true;
    this.activity.notifyTrackChanged();
    this.activity.showDialog(2);
  }
}
