package com.valvoria.laguviavallenoffline;

/**
 * When details arrive, hides dialog 3, fills the detail fields and shows dialog 2.
 */
final class Audioplayer_1614005972_6845626974$17
  implements TrackDetailsListener
{
  final Audioplayer_1614005972_6845626974 player;
  final AudioItem item;
  
  Audioplayer_1614005972_6845626974$17(Audioplayer_1614005972_6845626974 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onDetailsLoaded(TrackDetails details)
  {
    this.player.removeDialog(3);
    Audioplayer_1614005972_6845626974.access$5300(this.player);
    // Title and file name always come from the item. Null details leave artist, album and genre
    // empty, and the comment is always cleared.
    this.player.detailTitle = this.item.title;
    if (details != null)
    {
      this.player.detailArtist = details.artist;
      this.player.detailAlbum = details.album;
      this.player.detailGenre = details.genre;
    }
    else
    {
      this.player.detailArtist = "";
      this.player.detailAlbum = "";
      this.player.detailGenre = "";
    }
    this.player.detailComment = "";
    this.player.detailFileName = this.item.fileName;
    Audioplayer_1614005972_6845626974.access$5100(this.player);
    this.player.showingDetails = true;
    // Unlike $18, access$5500 here runs after the detail fields and showingDetails are set.
    Audioplayer_1614005972_6845626974.access$5500(this.player);
    this.player.showDialog(2);
  }
}
