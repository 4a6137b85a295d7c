/*
 * Holds one in-memory list of training-plan exercises (SubPlanoTreino) and answers lookups over
 * it: filtering by plan letter, by runtime simple class name, by id, by name or by sequence, plus
 * wrap-around next/previous navigation. Every query is a linear scan of planoTreino in insertion
 * order, so "first", "next", "previous" and "last" follow the order in which exercises were
 * inserted, not a sorted order. One shared instance is reachable through getSingletonInstance and
 * is dropped by removeSingletonInstance. Two side collections hold evolution records: a map
 * supplied by the caller, and a list that is created on first use.
 */
package com.syrevan.PointFit.library;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ListaPlanoTreino {
    /**
     * Backing list for every query below; its order decides which match counts as first, next,
     * previous or last.
     */
    private ArrayList<SubPlanoTreino> planoTreino;
    /**
     * Assigned only through setEvolucoesPlanoTreino; neither constructor creates it, so the getter
     * returns null until a map has been set.
     */
    private HashMap<Integer,ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino;
    /**
     * The list-copying constructor leaves this null, so every method that touches it creates an
     * empty list first.
     */
    private ArrayList<EvolucaosPlanoTreino> evolucoesFinalizarPlanoTreino;
    private static ListaPlanoTreino singletonInstance = null;

    @SuppressLint("UseSparseArrays")
    public ListaPlanoTreino() {
        planoTreino = new ArrayList<SubPlanoTreino>();
        evolucoesFinalizarPlanoTreino = new ArrayList<>();
    }

    /**
     * Builds the shared instance with the no-arg constructor on the first call and returns that
     * same object on later calls, until removeSingletonInstance clears it.
     */
    public static ListaPlanoTreino getSingletonInstance() {
        if(singletonInstance == null) {
            singletonInstance = new ListaPlanoTreino();
        }
        return singletonInstance;
    }

    /**
     * Only the static reference is cleared; this object keeps its exercises, and the next
     * getSingletonInstance call builds a new empty list.
     */
    public void removeSingletonInstance() {
        singletonInstance = null;
    }

    public ListaPlanoTreino(ArrayList<? extends SubPlanoTreino> exercicio) {
        super();
        // Copies the given list into a new ArrayList, so later inserts here do not change the
        // caller's list, though both lists share the same exercise objects.
        this.planoTreino = new ArrayList<SubPlanoTreino>(exercicio);
    }

    public void insereExercicio(SubPlanoTreino exercicio) {
        planoTreino.add(exercicio);
    }

    public HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> getEvolucoesPlanoTreino() {
        return evolucoesPlanoTreino;
    }

    public void setEvolucoesPlanoTreino(
            HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino) {
        this.evolucoesPlanoTreino = evolucoesPlanoTreino;
    }

    public void addEvolucoesFinalizarPlanoTreino(
            EvolucaosPlanoTreino evolucaosPlanoTreino) {
        if (evolucoesFinalizarPlanoTreino==null){
            evolucoesFinalizarPlanoTreino=new ArrayList<EvolucaosPlanoTreino>();
        }
        evolucoesFinalizarPlanoTreino.add(evolucaosPlanoTreino);
    }
    public void clearEvolucoesFinalizarPlanoTreino(
            EvolucaosPlanoTreino evolucaosPlanoTreino) {
        if (evolucoesFinalizarPlanoTreino==null){
            evolucoesFinalizarPlanoTreino=new ArrayList<EvolucaosPlanoTreino>();
        }
        // The argument plays no part; the whole list is emptied, after being created if it was
        // still null.
        evolucoesFinalizarPlanoTreino.clear();
    }


    public ArrayList<EvolucaosPlanoTreino> getEvolucoesFinalizarPlanoTreino() {
        if (evolucoesFinalizarPlanoTreino==null){
            evolucoesFinalizarPlanoTreino=new ArrayList<EvolucaosPlanoTreino>();
        }
        return evolucoesFinalizarPlanoTreino;
    }

    public ArrayList<SubPlanoTreino> receberListaExercicios(char plano) {
        ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<SubPlanoTreino>();
        for (SubPlanoTreino exercicio: planoTreino){
            // Plan letters are compared as chars, so 'a' and 'A' are different plans.
            if (exercicio.getPlano()==plano){
                listaExercicios.add(exercicio);
            }
        }
        return listaExercicios;
    }

    public int receberTotalExerciciosPorPlano(char plano){
        ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<SubPlanoTreino>();
        for (SubPlanoTreino exercicio: planoTreino){
            if (exercicio.getPlano()==plano){
                listaExercicios.add(exercicio);
            }
        }
        // Gives the same count as receberExerciciosPorPlano, but builds a temporary list to get
        // it.
        return listaExercicios.size();
    }

    public ArrayList<SubPlanoTreino> receberListaExerciciosSemAlongamentos(char plano) {
        ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<SubPlanoTreino>();
        for (SubPlanoTreino exercicio: planoTreino){
            // Stretching exercises are excluded by their exact runtime simple class name, so only
            // objects whose class is named "Alongamentos" are left out.
            if (exercicio.getPlano()==plano && !exercicio.getClass().getSimpleName().equals("Alongamentos")){
                listaExercicios.add(exercicio);
            }
        }
        return listaExercicios;
    }

    public SubPlanoTreino receberExerciciosPorIndice(int index){
        // Indexes the full list across all plans; an out-of-range index throws
        // IndexOutOfBoundsException.
        return planoTreino.get(index);
    }

    public SubPlanoTreino receberExercicioPorId(String nomeClasse, char plano,String idExercicio) {
        SubPlanoTreino encExercicio = null;
        for (SubPlanoTreino exercicio : planoTreino) {
            // The class name must match exactly, while the id is matched ignoring case; the first
            // match in list order is returned, or null when nothing matches.
            if (exercicio.getClass().getSimpleName().equals(nomeClasse) && exercicio.getPlano()==plano && exercicio.getIdExercicio().equalsIgnoreCase(idExercicio)) {
                encExercicio = exercicio;
                break;
            }
        }
        return encExercicio;
    }


    /**
     * Returns the first exercise in list order whose plan matches and whose sequence is
     * numerically greater than sequenciaAtual, wrapping to the plan's first exercise when none is
     * greater. Example: plan 'A' with sequences "1","2","3" and sequenciaAtual 3 gives no match,
     * so it wraps to "1". A non-numeric sequence makes Integer.parseInt throw
     * NumberFormatException. The result is null when the plan has no exercises.
     */
    public SubPlanoTreino receberProximoExercicio(int sequenciaAtual, char plano) {
        SubPlanoTreino encProxExercicio = null;
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getPlano()==plano && Integer.parseInt(exercicio.getSequencia()) > sequenciaAtual) {
                encProxExercicio = exercicio;
                break;
            }
        }
        if (encProxExercicio == null) {
            encProxExercicio =receberPrimeiroExercicio(plano);
        }
        return encProxExercicio;
    }

    /**
     * Same wrap-around search as above, restricted to exercises whose runtime simple class name
     * equals nomeClasse.
     */
    public SubPlanoTreino receberProximoExercicio(String nomeClasse, int sequenciaAtual, char plano) {
        SubPlanoTreino encProxExercicio = null;
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getClass().getSimpleName().equals(nomeClasse) && exercicio.getPlano()==plano && Integer.parseInt(exercicio.getSequencia()) > sequenciaAtual) {
                encProxExercicio = exercicio;
                break;
            }
        }
        if (encProxExercicio == null) {
            encProxExercicio =receberPrimeiroExercicio(nomeClasse,plano);
        }
        return encProxExercicio;
    }

    /**
     * Keeps the last exercise in list order whose sequence is smaller, wrapping to the plan's last
     * exercise when none is smaller. Example: sequences "1","2","3" with sequeciaAtual 3 gives
     * "2", and with sequeciaAtual 1 it wraps to "3".
     */
    public SubPlanoTreino receberAnteriorExercicio(int sequeciaAtual, char plano) {
        SubPlanoTreino encExercicio = null;
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getPlano()==plano && Integer.parseInt(exercicio.getSequencia()) < sequeciaAtual) {
                encExercicio = exercicio;
            }
        }
        if (encExercicio == null) {
            encExercicio = receberUltimoExercicio(plano);
        }
        return encExercicio;
    }

    /**
     * Same backward search as above, restricted to exercises whose runtime simple class name
     * equals nomeClasse.
     */
    public SubPlanoTreino receberAnteriorExercicio(String nomeClasse, int sequeciaAtual, char plano) {
        SubPlanoTreino encExercicio = null;
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getClass().getSimpleName().equals(nomeClasse) && exercicio.getPlano()== plano && Integer.parseInt(exercicio.getSequencia()) < sequeciaAtual) {
                encExercicio = exercicio;
            }
        }
        if (encExercicio == null) {
            encExercicio = receberUltimoExercicio(nomeClasse,plano);
        }
        return encExercicio;
    }


    /**
     * The first exercise of the plan in list order; this is the wrap target for
     * receberProximoExercicio, and null means the plan is empty.
     */
    public SubPlanoTreino receberPrimeiroExercicio(char plano) {
        SubPlanoTreino encExercicio = null;
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getPlano()==plano) {
                encExercicio = exercicio;
                break;
            }
        }
        return encExercicio;
    }

    public SubPlanoTreino receberPrimeiroExercicio(String nomeClasse,char plano) {
        SubPlanoTreino encExercicio = null;
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getClass().getSimpleName().equals(nomeClasse) && exercicio.getPlano()==plano) {
                encExercicio = exercicio;
                break;
            }
        }
        return encExercicio;
    }

    /**
     * The last exercise of the plan in list order; this is the wrap target for
     * receberAnteriorExercicio.
     */
    public SubPlanoTreino receberUltimoExercicio(char plano) {
        SubPlanoTreino encExercicio = null;
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getPlano()==plano) {
                encExercicio = exercicio;
            }
        }
        return encExercicio;
    }

    public SubPlanoTreino receberUltimoExercicio(String nomeClasse,char plano) {
        SubPlanoTreino encExercicio = null;
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getClass().getSimpleName().equals(nomeClasse) && exercicio.getPlano()==plano ) {
                encExercicio = exercicio;
            }
        }
        return encExercicio;
    }

    public String receberIdExerciciosPorNome(String nomeExercicio) {
        String idExercicio;
        for (SubPlanoTreino exercicio : planoTreino) {
            // TextUtils.equals accepts null on either side, so a null name matches an exercise
            // whose name is null.
            if (TextUtils.equals(exercicio.getNome(), nomeExercicio)) {
                idExercicio=exercicio.getIdExercicio();
                return idExercicio;
            }
        }
        return null;
    }

    /**
     * Counts by exact simple class name and plan; this differs from receberListaExerciciosPorTipo,
     * which ignores case in the class name.
     */
    public int receberExerciciosPorTipo(String nomeClasse,char plano)
    {
        int conta=0;
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getClass().getSimpleName().equals(nomeClasse) && exercicio.getPlano()==plano ){
                conta++;
            }
        }
        return conta;
    }

    public int receberExerciciosPorPlano(char plano)
    {
        int conta=0;
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getPlano()==plano){
                conta++;
            }
        }
        return conta;
    }

    /**
     * For the first exercise whose name equals nome, returns a two-element list [especificacao,
     * musculoAgonista]; it returns null when no name matches. The subtype is chosen by simple
     * class name ignoring case, and any class other than TreinoFuncional or Musculacao is cast as
     * Alongamentos.
     */
    public ArrayList<String> receberEspecificacaoExercicios(String nome){
        ArrayList<String> array=new ArrayList<>();

        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getNome().equals(nome)){
                array.add(exercicio.getEspecificacao());
                if (exercicio.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional"))
                {
                    TreinoFuncional exeTF= (TreinoFuncional) exercicio;
                    array.add(exeTF.getMusculoAgonista());
                }
                else if (exercicio.getClass().getSimpleName().equalsIgnoreCase("Musculacao"))
                {
                    Musculacao exeM= (Musculacao) exercicio;
                    array.add(exeM.getMusculoAgonista());
                }
                else
                {
                    Alongamentos exeA= (Alongamentos) exercicio;
                    array.add(exeA.getMusculoAgonista());
                }
                return array;
            }
        }
        return null;
    }

    public ArrayList<SubPlanoTreino> receberListaExerciciosPorTipo(String nomeClasse,char plano)
    {
        ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<SubPlanoTreino>();

        for (SubPlanoTreino exercicio : planoTreino) {
            // The class name is compared ignoring case here, so "musculacao" also selects
            // Musculacao exercises.
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase(nomeClasse) && exercicio.getPlano()==plano){
                listaExercicios.add(exercicio);
            }
        }

        return listaExercicios;
    }

    public SubPlanoTreino receberExerciciosPelaSequencia(String nomeClasse,char plano,String sequencia){
        SubPlanoTreino encExercicio = null;
        for (SubPlanoTreino exercicio : planoTreino) {
            // The sequence is compared as text ignoring case, not as a number, so "01" does not
            // match an exercise stored as "1".
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase(nomeClasse) && exercicio.getPlano()==plano && exercicio.getSequencia().equalsIgnoreCase(sequencia)) {
                encExercicio = exercicio;
                break;
            }
        }
        return encExercicio;
    }

    public SubPlanoTreino receberExerciciosPelaSequenciaNome(String nomeClasse,String nome,String sequencia){
        SubPlanoTreino encExercicio = null;
        for (SubPlanoTreino exercicio : planoTreino) {
            // Unlike the lookup above, no plan filter applies, so the first match across all plans
            // is returned.
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase(nomeClasse) && exercicio.getNome().equalsIgnoreCase(nome) && exercicio.getSequencia().equalsIgnoreCase(sequencia)) {
                encExercicio = exercicio;
                break;
            }
        }
        return encExercicio;
    }

    public SubPlanoTreino receberExercicioPorId(int index) {
        // Behaves the same as receberExerciciosPorIndice: positional access over all plans.
        return planoTreino.get(index);
    }

    public int receberTamanho() {
        return planoTreino.size();
    }
}
