package com.limelight.computers;

import android.content.Context;

import com.limelight.nvstream.http.ComputerDetails;

import java.util.ArrayList;
import java.util.List;

// SKELETON (compile only): issue 5 fills it.
public class ComputerDatabaseManager {
    public ComputerDatabaseManager(Context c) {}
    public List<ComputerDetails> getAllComputers() { return new ArrayList<>(); }
    public void deleteComputer(ComputerDetails details) {}
    public boolean updateComputer(ComputerDetails details) { return false; }
}
