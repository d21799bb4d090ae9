/*
 * Implements IntegrationBackend with fixed local answers instead of network calls. The fail flag
 * decides whether the account, arms and feedback calls answer with an error or a success. Most
 * answers are delivered on a new thread after a random delay, while the news and Steam calls
 * answer at once on the caller's thread. The Steam calls always return errors, and
 * getMultiplayerHours throws.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;

public strictfp class DummyIntegrationBackend implements IntegrationBackend {
  /**
   * Public and mutable. Because the delayed runnables read it when they run rather than when they
   * are called, a change made during the delay affects replies that are still pending.
   */
  public boolean fail;

  public DummyIntegrationBackend(boolean fail) {
    this.fail = fail;
  }

  @Override
  public ArrayList<Utils.Pair<String, String>> getMultiplayerServers() {
    return new ArrayList<>();
  }

  /**
   * Each call starts its own thread, sleeps 0 to 999 ms with interruption ignored, and then runs r
   * on that thread. Receivers must therefore cope with being called off the caller's thread and in
   * any order.
   */
  private static void doLater(final Runnable r) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(new Random().nextInt(1000));
        } catch (Exception e) {}
        r.run();
      }
    }).start();
  }

  @Override
  public void register(final String username, final String password, final String email, final Receiver<RegisterCallback> rec) {
    doLater(new Runnable() {
      @Override
      public void run() {
        rec.receive(fail ? new RegisterCallback("Register error") : new RegisterCallback(username, password));
      }
    });
  }

  @Override
  public void authenticate(final String username, final String password, final Receiver<AuthCallback> rec) {
    doLater(new Runnable() {
      @Override
      public void run() {
        // On success, the reply carries a freshly generated random coat of arms in the player
        // heraldic style along with the given credentials.
        rec.receive(
            fail ?
            new AuthCallback("Auth error") :
            new AuthCallback(username, password, CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player")), null, new ArrayList<String>()));
      }
    });
  }

  @Override
  public void setArms(String username, String password, CoatOfArms arms, final Receiver<SetArmsCallback> rec) {
    doLater(new Runnable() {
      @Override
      public void run() {
        rec.receive(fail ? new SetArmsCallback("Set arms error") : new SetArmsCallback());
      }
    });
  }

  @Override
  public void getCharge(String chargeName, final Receiver<GetChargeCallback> rec) {
    doLater(new Runnable() {
      @Override
      public void run() {
        // Answers "Charge not found." whatever the fail flag is set to.
        rec.receive(new GetChargeCallback("Charge not found."));
      }
    });
  }

  @Override
  public void checkArmsAvailable(CoatOfArms p, final Receiver<CheckArmsAvailableCallback> rec) {
    doLater(new Runnable() {
      @Override
      public void run() {
        rec.receive(fail ? new CheckArmsAvailableCallback("Error") : new CheckArmsAvailableCallback(true));
      }
    });
  }

  @Override
  public void gotoForums(String username, String password) {

  }

  @Override
  public void gotoCalendar(String username, String password) {

  }

  @Override
  public void sendFeedback(String message, String serial, Receiver<FeedbackCallback> rec) {
    doLater(new Runnable() {
      @Override
      public void run() {
        rec.receive(fail ? new FeedbackCallback("Error") : new FeedbackCallback());
      }
    });
  }

  @Override
  public void sendFeedbackMessage(String message, String serial, Receiver<FeedbackCallback> rec) {
    doLater(new Runnable() {
      @Override
      public void run() {
        rec.receive(fail ? new FeedbackCallback("Error") : new FeedbackCallback());
      }
    });
  }

  @Override
  public void sendAnalyticsEntries(JSONArray entries, Runnable success) {}

  @Override
  public void checkForNews(Receiver<NewsCallback> rec) {
    // Answers synchronously, before checkForNews returns, unlike the delayed calls above.
    rec.receive(fail ? new NewsCallback("Error") : new NewsCallback("Title", "Text", "URL", null));
  }

  @Override
  public void steamGetInfo(String steamToken, Receiver<SteamGetInfoCallback> rec) {
    // The Steam calls ignore their arguments and the fail flag and always report failure
    // synchronously.
    rec.receive(new SteamGetInfoCallback("Error"));
  }

  @Override
  public void steamSetArms(String username, CoatOfArms p, Receiver<SteamSetArmsCallback> rec) {
    rec.receive(new SteamSetArmsCallback(false, "Error"));
  }

  @Override
  public void steamLinkUser(String sessionTicket, String steamId, String username, String password, Receiver<SteamLinkUserCallback> rec) {
    rec.receive(new SteamLinkUserCallback(false, "Error"));
  }

  @Override
  public String getMultiplayerHours() {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
