package com.syrevan.PointFit.library.tokenObserver;

public interface Subject {

    //methods to register and unregister observers
    public void registerObserver(TokenObserver tokenObserver);
    public void removeObserver(TokenObserver tokenObserver);

    //method to notify all observers
    public void notifyObservers (Integer res);
}
