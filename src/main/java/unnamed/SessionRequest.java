package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import okhttp3.Response;

/**
 * Confirms the stored account with the server (a login with the saved user and password) when the
 * app starts with a session the server has not confirmed yet (startTime < 0). A confirmed reply
 * replaces the session by the server's profile, keeping the password and the locally kept values;
 * an error or no answer leaves the session as it is.
 */
public class SessionRequest {

    public void execute() {
        RideSummary s = Aplicacion.instance.getSession();
        new OruxMapsApi(this::onResponse).login(s.title, s.notes, Aplicacion.locale.getLanguage(), s.isActive());
    }

    public void onResponse(Response response, int code, String message) {
        try {
            if (response == null || response.body() == null) return;
            ApiResponseParser.ApiResponse reply = new ApiResponseParser().parseResponse(response.body().string());
            if (reply == null || reply.error > 0 || reply.profile == null) return;
            RideSummary old = Aplicacion.instance.getSession();
            RideSummary p = reply.profile;
            RideSummary confirmed = new RideSummary(p.startTime, p.title, old.notes, p.category, p.device, p.date,
                    p.weight, p.distance, p.elevation, true, p.durationMs);
            confirmed.setRollingResistance(old.getRollingResistance());
            confirmed.setMaxHeartRate(old.getMaxHeartRate());
            confirmed.setAveragePower(old.getAveragePower());
            confirmed.setPeakPower(old.getPeakPower());
            confirmed.setActive(old.isActive());
            Aplicacion.instance.setSession(confirmed);
        } catch (Exception ignored) {
        } finally {
            if (response != null) response.close();
        }
    }
}
