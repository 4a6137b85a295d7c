// Stand-in of the backend's apiCalendarAndSchedule.php for room reservations: the reservation types of a club,
// their calendar settings, the day's blocks with their occupancy, a block's bookings, adding, confirming and
// removing bookings, and the club's live occupancy.
package backend;

import java.util.Map;

public class RoomsApi {
    static void register(Backend b) {
        Store s = b.store;
        b.on("apiCalendarAndSchedule.php", "getBlocksReservationTypes", r ->
                Map.of("successGetBlocksReservationTypes", 1, "getBlocksReservationTypes", s.where("reservationTypes", "fk_idGinasio", r.p("fk_idGinasio"))));
    }
}
