// Stand-in of the forked calendar widget (com.alamkanak.weekview), written from the app's callers: a reservation
// block of a room (times, length in minutes, how many booked of how many, colour state 1 free / 2 medium / 3 full),
// also used for one client's booking inside a block.
package com.alamkanak.weekview;

import java.util.Calendar;

public class Reservation {
    public Calendar start, end;
    public int duration, nReservations, maxReservations, state;
    public boolean definitive = false, entrie = false, hasEntry = false, sendNotification = false;
    public int id, fk_numSocio, confirmadoPorProf = 0;
    public String nome, dataBloqueioPreReservasMobile, email, numeroTelemovel, hasApp;
    public String obs = null, origin = null, funcionarioAtribuidor = null, entryDate = "";
    public Calendar regist;

    public Reservation(Calendar start, Calendar end, int duration, int nReservations, int maxReservations, int state) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.nReservations = nReservations;
        this.maxReservations = maxReservations;
        this.state = state;
    }
}
