/*
 * Timer task that passes its SplashCanvas to SplashCanvas.dismissSplash when run.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask
{ private final SplashCanvas owner;

  RefreshTask(SplashCanvas owner) { this.owner = owner; }

  @Override
  public final void run() { SplashCanvas.dismissSplash(owner); }
}
