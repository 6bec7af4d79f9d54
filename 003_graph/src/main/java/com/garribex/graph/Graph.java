/*
 * Stores a set of vertices and edges, exports them as GraphML or SVG, prunes dangling chains and
 * adjusts free vertex positions by weighted least squares. Vertices live both in a list, whose
 * order gives matrix row indices, and in an array indexed by ID for direct lookup, so adding and
 * removing must keep the two in step. The adjustment builds one normal-equation system per axis
 * from the edge vectors, folds FIXED vertices into the right-hand side and drops their rows. It
 * then solves with CUDA or conjugate gradient, writes positions back and marks them ADJUSTED.
 */
package com.garribex.graph;

import com.garribex.cuda.CUDASolvers;
import com.garribex.graph.JAMA.CSRMatrix;
import com.garribex.graph.JAMA.Matrix;
import com.garribex.graph.JAMA.SparseMatrix;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.geometry.Point3D;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jsat.linear.DenseVector;
import jsat.linear.Vec;
import jsat.linear.solvers.ConjugateGradient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Graph {
    /**
     * Convergence tolerance handed to each conjugate gradient solve.
     */
    private static final double GRADIENTEPSILON = 1e-8;
    /**
     * Lookup table by vertex ID; an ID outside 0 to Constant.MAX_STATIONS - 1 throws
     * ArrayIndexOutOfBoundsException in every method that indexes it.
     */
    final Vertex[] vertexArray=new Vertex[Constant.MAX_STATIONS];
    /**
     * Insertion order of this list defines the row index of each vertex in the least-squares
     * matrices.
     */
    final ArrayList<Vertex> vertices ;
    final ArrayList<Edge> edges ;


    public Graph() {
        vertices = new ArrayList<>();
        // Reserving capacity only avoids regrowth; both lists can still grow past
        // Constant.MAX_STATIONS.
        vertices.ensureCapacity(Constant.MAX_STATIONS);
        edges = new ArrayList<>();
        edges.ensureCapacity(Constant.MAX_STATIONS);
    }

    /**
     * Returns the live list, so changes made through it do not update the ID table.
     */
    public List<Vertex> getVertices() {
        return vertices;
    }

    public List<Edge> getEdges() {
        return edges;
    }

    /**
     * Returns null when no vertex is registered under id.
     */
    public Vertex findVertex(int id){
        return vertexArray[id]==null? null : vertexArray[id];
    }

    /**
     * Writes one directed graph with a node per vertex and an edge per edge, both keyed by vertex
     * ID, in list order.
     */
    public void saveGraphML(OutputStream stream) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        // root elements
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("graphml");
        // The xmlns namespace URI makes the DOM record this as a namespace declaration rather than
        // an ordinary attribute.
        rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://graphml.graphdrawing.org/xmlns");

        doc
                .appendChild(rootElement);
        Element graphElement = doc.createElement("graph");
        graphElement.setAttribute("id","G");
        graphElement.setAttribute("edgedefault","directed");

        rootElement.appendChild(graphElement);




        // nodes
        this.getVertices().stream()
                .forEach(vertex -> {

                    Element nodeElement = doc.createElement("node");
                    nodeElement.setAttribute("id", String.valueOf(vertex.ID));
                    graphElement.appendChild(
                            nodeElement);

                });

        // edges
        this.getEdges().stream()
                .forEach(edge -> {

                    Element edgeElement = doc.createElement("edge");
                    // Endpoints are written by ID, so an edge can name a vertex that has no node
                    // element once it has left the vertex list.
                    edgeElement.setAttribute("source", String.valueOf(edge.getFirstVertex().ID));
                    edgeElement.setAttribute("target", String.valueOf(edge.getSecondVertex().ID));
                    graphElement.appendChild(
                            edgeElement);


                });


        // write the content into the output stream
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(stream);

        // The default Transformer copies the DOM to the stream unchanged; the caller still owns
        // the stream and closes it.
        transformer.transform(source, result);

    }

    /**
     * Draws each edge as a red line in the plane from its first to its second vertex, ignoring z;
     * the viewBox shows only coordinates between -5 and 5.
     */
    public void exportSVG(OutputStream stream) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        // root elements
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("svg");
        rootElement.setAttribute("width", "800");
        rootElement.setAttribute("height", "800");
        rootElement.setAttribute("viewBox", "-5 -5 10 10");
        rootElement.setAttribute("version", "1.1");
        rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.w3.org/2000/svg");
        rootElement.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        rootElement.setAttribute("id", "EXP");
        doc.appendChild(rootElement);
        Element groupElement = doc.createElement("g");
        groupElement.setAttribute("id", "LinesByDepth");
        rootElement.appendChild(groupElement);

        // one line per edge
        getEdges().stream()
                .forEach(edge -> {
                    // indexOf returns -1 for an endpoint no longer in the vertex list, and the get
                    // below then throws, ending the export.
                    int i =getVertices().indexOf(edge.firstVertex);
                    int j = getVertices().indexOf(edge.secondVertex);

                    Vertex vertexStart= getVertices().get(i);
                    Vertex vertexEnd= getVertices().get(j);


                    Element lineElement = doc.createElement("line");
                    groupElement.appendChild(lineElement);
                    lineElement.setAttribute("stroke", "rgb(255,0,0)");
                    lineElement.setAttribute("stroke-width", "0.05");
                    lineElement.setAttribute("x1", String.valueOf(vertexStart.getPosition().getX()));
                    lineElement.setAttribute("y1", String.valueOf((vertexStart.getPosition().getY())));
                    lineElement.setAttribute("x2", String.valueOf( vertexEnd.getPosition().getX()));
                    lineElement.setAttribute("y2", String.valueOf(vertexEnd.getPosition().getY()));

                });


        // write the content into the output stream
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(stream);

        transformer.transform(source, result);

    }


    /**
     * Empties the ID table and both lists, leaving the graph as freshly constructed.
     */
    public void clearAll() {
        IntStream.range(0,Constant.MAX_STATIONS)
                .forEach(
                        i-> vertexArray[i] = null
                );
        vertices.clear();
        edges.clear();
    }

    /**
     * No duplicate check: a second vertex with the same ID is appended to the list but replaces
     * the first in the ID table.
     */
    public void addVertex(Vertex vertex) {
        getVertices().add(vertex);
        vertexArray[vertex.ID] = vertex;
    }

    /**
     * Reads the ID table only, so an ID out of range throws.
     */
    public boolean hasVerticeByID(int ID) {
        return vertexArray[ID]!=null;

    }

    /**
     * Prunes dangling chains and returns the removed IDs. Terminals are non-FIXED vertices with
     * exactly one incident edge, collected before any removal. From each terminal the walk deletes
     * the vertex and its first incident edge, then moves to the other endpoint. It stops there,
     * keeping that vertex, when it is FIXED, was a stop before, or still has more than one edge. A
     * terminal already deleted by an earlier walk is walked again, so its ID can appear twice in
     * the result.
     */
    public List<Integer> removeTerminalVertices() {

        // Stops are remembered across walks, so a later walk halts at a vertex an earlier walk
        // kept.
        CopyOnWriteArrayList<Integer> removedIndex = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Integer> stopIndex = new CopyOnWriteArrayList<>();

        List<Vertex> listTerminalVertices = getVertices().stream()
                .filter(v -> v.getTypePosition() != TypePosition.FIXED)
                .filter(v -> {
                    return getEdges().stream().filter(e -> e.getFirstVertex() == v
                            || e.getSecondVertex() == v).count() == 1;
                })
                .collect(Collectors.toList());

        // walk from each terminal vertex along its chain until a fixed or branching vertex is reached
        listTerminalVertices.stream()
                .forEach(
                        v -> {
                            Vertex vertex = v;
                            do {
                                // Removal comes before the edge lookup, so the vertex the walk
                                // stands on is always deleted, even when no edge remains at it.
                                removeVertex(vertex);
                                removedIndex.add(vertex.ID);
                                Vertex finalVertex = vertex;
                                // Takes the first matching edge; for a terminal this is its only
                                // edge.
                                Optional<Edge> edge = getEdges().stream().filter(e -> e.getFirstVertex() == finalVertex
                                        || e.getSecondVertex() == finalVertex)
                                        .findFirst();


                                if (edge.isPresent()) {
                                    removeEdge(edge.get());
                                    if (edge.get().getFirstVertex() == vertex) {
                                        vertex = edge.get().getSecondVertex();
                                    } else {
                                        vertex = edge.get().getFirstVertex();
                                    }
                                    Vertex finalVertex1 = vertex;
                                    // Checked after the edge is gone. Example: chain T-A-B where B
                                    // also has edges to C and D; T and edge T-A go, A has one edge
                                    // left so the walk goes on; A and edge A-B go, B still has two
                                    // edges, so B becomes a stop and stays.
                                    if (stopIndex.contains(finalVertex1.ID)||
                                            (
                                            finalVertex1.getTypePosition() == TypePosition.FIXED)||
                                            getEdges().stream()
                                            .filter(e -> e.getFirstVertex() == finalVertex1 || e.getSecondVertex() == finalVertex1)
                                            .count() > 1

                                    ) {

                                        stopIndex.add(vertex.ID);
                                        vertex = null;
                                    }


                                } else {
                                    // No edge left at the current vertex, so the walk ends after
                                    // deleting it.
                                    vertex = null;
                                }


                            } while (vertex != null);

                        }
                );

        return removedIndex;
    }

    /**
     * Drops the vertex from the table and the list but leaves its edges in place.
     */
    private void removeVertex(Vertex vertex) {
        vertexArray[vertex.getID()] = null;
        getVertices().remove(vertex);
    }

    /**
     * Removes every list entry with this ID and clears the table slot; incident edges are kept,
     * and exportSVG throws on an edge whose endpoint is gone.
     */
    public void removeVertexByID(int ID){
        getVertices().removeIf(v-> v.getID()==ID
        );
        vertexArray[ID]=null;
    }

    /**
     * Edge does not override equals, so this removes that exact edge object, first occurrence
     * only.
     */
    private void removeEdge(Edge edge) {
        getEdges().remove(edge);
    }

    /**
     * Rejects an edge with a null endpoint by printing a message instead of throwing; endpoints
     * are not checked against the vertex list.
     */
    public void addEdge(Edge edge) {
        if (edge.getFirstVertex() != null && edge.getSecondVertex() != null) {
            getEdges().add(edge);
        } else {
            System.out.println("null edge added");
        }
    }

    /**
     * For each edge with vector v from vertex i to vertex j, minimizes w times the squared
     * difference between p_j - p_i and v, separately for x and y, giving normal equations A p = B
     * with A a weighted graph Laplacian. FIXED vertices are constants, every other vertex is
     * solved and marked ADJUSTED, and z is never changed. Each connected group of free vertices
     * needs an edge path to a FIXED vertex, otherwise the reduced matrix is singular.
     */
    public void solveLeastSquare() {

        int N = vertices.size();
        SparseMatrix Ax = new SparseMatrix(N, N);
        Matrix Bx = new Matrix(N, 1);
        SparseMatrix Ay = new SparseMatrix(N, N);
        Matrix By = new Matrix(N, 1);
        Matrix X0 = new Matrix(N, 1);
        Matrix Y0 = new Matrix(N, 1);
        // Maps each row of the reduced system back to the vertex's list position, since dropping
        // fixed rows shifts later rows up.
        Matrix indexMatrix = new Matrix(N, 1);

        for (int i = 0; i < N; i++) {
            indexMatrix.set(i, 0, i);
        }

        getVertices().stream()
                .forEach(v -> {
                    // A vertex's row is its list position; X0 and Y0 hold current positions as
                    // start values for the solvers.
                    int index = getVertices().indexOf(v);
                    X0.set(index, 0, v.position.getX());
                    Y0.set(index, 0, v.position.getY());
                });

        getEdges().stream()
                .forEach(edge -> {
                    try {
                        int first = getVertices().indexOf(edge.firstVertex);
                        int j = getVertices().indexOf(edge.secondVertex);
                        double rij = edge.vector.magnitude();
                        // Shorter edges weigh more, capped at 10: length 4 gives 0.25, length 0.05
                        // gives 20 which is capped to 10, and length 0 gives 10.
                        double wij = Math.min(10, rij == 0 ? 10.0 : 1 / rij);
                        // Adds w to both diagonals and subtracts it from both off-diagonals, so
                        // each row of A sums to zero before constraints are applied.
                        Ax.set(first, first, Ax.get(first, first) + wij);
                        Ax.set(j, j, Ax.get(j, j) + wij);
                        Ax.set(first, j, Ax.get(first, j) - wij);
                        Ax.set(j, first, Ax.get(j, first) - wij);

                        // Vertex j gains w times the vector component and i loses it; with w 0.5
                        // and x component 2, Bx[j] rises by 1 and Bx[first] falls by 1.
                        Bx.set(j, 0, Bx.get(j, 0) + wij * edge.vector.getX());
                        Bx.set(first, 0, Bx.get(first, 0) - wij * edge.vector.getX());

                        // Same weights as for x, so Ay always equals Ax; only the right-hand sides
                        // differ.
                        Ay.set(first, first, Ay.get(first, first) + wij);
                        Ay.set(j, j, Ay.get(j, j) + wij);
                        Ay.set(first, j, Ay.get(first, j) - wij);
                        Ay.set(j, first, Ay.get(j, first) - wij);

                        By.set(j, 0, By.get(j, 0) + wij * edge.vector.getY());
                        By.set(first, 0, By.get(first, 0) - wij * edge.vector.getY());
                    } catch (Exception ex) {
                        System.out.println("Error Index");
                    }

                });

        if (Constant.PROFILING_CORE) {
            Profiling.getClock("CloseSelectedLoopTask", "buildMatrix");
        }
        // Moves the known columns of FIXED vertices to the right-hand side, B minus A column times
        // fixed position for every row. This has to run before rows and columns are removed, while
        // Ax and Ay still hold those columns.
        getVertices().stream()
                .filter(v -> v.getTypePosition().equals(TypePosition.FIXED))
                .forEach(
                        vertex -> {
                            int fixedIndex = getVertices().indexOf(vertex);
                            for (int j = 0; j < N; j++) {
                                Bx.set(j, 0, Bx.get(j, 0) - Ax.get(j, fixedIndex) * vertex.getPosition().getX());
                                By.set(j, 0, By.get(j, 0) - Ay.get(j, fixedIndex) * vertex.getPosition().getY());
                            }
                        }
                );


        if (Constant.PROFILING_CORE) {
            Profiling.getClock("CloseSelectedLoopTask", "Apply Constraints1");
        }
        // List positions of the FIXED vertices: the rows and columns to drop.
        List<Integer> listIndicesToRemove = getVertices().stream()
                .filter(v -> v.getTypePosition().equals(TypePosition.FIXED))
                .map(vertex -> getVertices().indexOf(vertex))
                .collect(Collectors.toList());

        // Ax and Ay are reduced on two threads while this thread reduces the vectors; the joins
        // below make both results visible before solving.
        Thread thX = new Thread(
                () -> Ax.removeLineColumns(listIndicesToRemove)
        );
        Thread thY = new Thread(
                () -> Ay.removeLineColumns(listIndicesToRemove)
        );

        thX.start();
        thY.start();


        // Vectors and indexMatrix drop the same rows as the matrices, so row k refers to the same
        // vertex everywhere.
        Bx.removeLines(listIndicesToRemove);
        X0.removeLines(listIndicesToRemove);
        By.removeLines(listIndicesToRemove);
        Y0.removeLines(listIndicesToRemove);

        indexMatrix.removeLines(listIndicesToRemove);

        try {
            thX.join();
            thY.join();
        } catch (InterruptedException e) {
            // An interrupt is only printed; solving goes on.
            e.printStackTrace();
        }

        if (Constant.PROFILING_CORE) {
            Profiling.getClock("CloseSelectedLoopTask", "Apply Constraints2");
        }



        // CUDASolvers.useCUDA picks the solver; both paths write results back the same way.
        if (CUDASolvers.useCUDA) {

            solveCudaParallel(Ax, Ay, Bx, By, X0, Y0, indexMatrix);
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("CloseSelectedLoopTask", "solvedCholesky");
            }

        } else {

            solveConjugateGradient(Ax, Ay, Bx, By, X0, Y0, indexMatrix);

            if (Constant.PROFILING_CORE) {
                Profiling.getClock("CloseSelectedLoopTask", "solvedConjugateGradient");
            }


        }




    }

    /**
     * Converts both reduced systems to CSR and solves them in one CUDASolvers call using float
     * arrays; the result holds all x solutions followed by all y solutions. Example: with 3 free
     * vertices, x is at indices 0 to 2 and y at 3 to 5.
     */
    private void solveCudaParallel(SparseMatrix ax, SparseMatrix ay, Matrix bx, Matrix by, Matrix x0, Matrix y0, Matrix indexMatrix) {


        CSRMatrix CSRAx = new CSRMatrix(ax);
        CSRMatrix CSRAy = new CSRMatrix(ay);

        float[] resultXY = new CUDASolvers().solveCholeskyXY(
                CSRAx.getRowPointer(),
                CSRAx.getColumnIndex(),
                CSRAx.getData(),
                CSRAx.getNumColumns(),
                CSRAx.getNumNZ(),
                bx.getRowPackedCopyFloat(),
                x0.getRowPackedCopyFloat(),
                CSRAy.getRowPointer(),
                CSRAy.getColumnIndex(),
                CSRAy.getData(),
                CSRAy.getNumColumns(),
                CSRAy.getNumNZ(),
                by.getRowPackedCopyFloat(),
                y0.getRowPackedCopyFloat()
        );

        int half = indexMatrix.getRowDimension();

        for (int i = 0; i < indexMatrix.getRowDimension(); i++) {
           // Translates the reduced row back to a list position; the vertex list must not change
           // between building the system and this write-back.
           int realIndex = (int) indexMatrix.get(i, 0);
           double x = resultXY[i];
           double y = resultXY[i + half];
           Vertex vertex = getVertices().get(realIndex);
           double z = vertex.position.getZ();

           Point3D correctedPosition = new Point3D(x, y, z);
           // Correction is taken from the old position before it is overwritten, so it holds the
           // move made by this solve.
           vertex.setCorrection(correctedPosition.subtract(vertex.getPosition()));
           vertex.setPosition(correctedPosition);
           vertex.setTypePosition(TypePosition.ADJUSTED);
        }



    }

    /**
     * Copies each reduced system into JSAT types and solves x and y with conjugate gradient on two
     * threads, starting from current positions with tolerance GRADIENTEPSILON. Conjugate gradient
     * needs a symmetric positive definite matrix, which the reduced Laplacian is when every free
     * group reaches a FIXED vertex.
     */
    private void solveConjugateGradient(SparseMatrix ax, SparseMatrix ay, Matrix bx, Matrix by, Matrix x0, Matrix y0, Matrix indexMatrix) {

        // Carries the x solution out of its thread; it stays null if that thread fails, and the
        // write-back below then throws NullPointerException.
        AtomicReference<Vec> sX = new AtomicReference<>();

        Thread thX = new Thread(
                () -> {

                   jsat.linear.SparseMatrix matrix = new jsat.linear.SparseMatrix(ax.getNbRows(),
                            ax.getNbColumns());

                    for (int row = 0; row < ax.getNbRows(); row++) {
                        int finalRow = row;
                        // Copies only the entries stored in each row map, keyed by column.
                        ax
                                .getRow(row)
                                .entrySet()
                                .stream()
                                .forEach(
                                        entry -> matrix.set(finalRow, entry.getKey(), entry.getValue())
                                );
                    }

                   DenseVector jBx = new DenseVector(bx.getRowDimension());
                    for (int row = 0; row < bx.getRowDimension(); row++) {
                        jBx.set(row, bx.get(row,0));
                    }


                    DenseVector jx0 = new DenseVector(x0.getRowDimension());
                    for (int row = 0; row < x0.getRowDimension(); row++) {
                        jx0.set(row, x0.get(row,0));
                    }


                    // Current positions serve as the initial guess.
                    sX.set(ConjugateGradient.solve(GRADIENTEPSILON, matrix, jx0, jBx));


                }
        );


        AtomicReference<Vec> sY = new AtomicReference<>();

        // Same conversion and solve as thX, for the y system.
        Thread thY = new Thread(
                () -> {

                   jsat.linear.SparseMatrix matrix = new jsat.linear.SparseMatrix(ay.getNbRows(),
                            ay.getNbColumns());

                    for (int row = 0; row < ay.getNbRows(); row++) {
                        int finalRow = row;
                        ay
                                .getRow(row)
                                .entrySet()
                                .stream()
                                .forEach(
                                        entry -> matrix.set(finalRow, entry.getKey(), entry.getValue())
                                );
                    }

                   DenseVector jBy = new DenseVector(by.getRowDimension());
                    for (int row = 0; row < by.getRowDimension(); row++) {
                        jBy.set(row, by.get(row,0));
                    }


                    DenseVector jy0 = new DenseVector(y0.getRowDimension());
                    for (int row = 0; row < y0.getRowDimension(); row++) {
                        jy0.set(row, y0.get(row,0));
                    }


                    sY.set(ConjugateGradient.solve(GRADIENTEPSILON, matrix, jy0, jBy));


                }
        );



        if (Constant.PROFILING_CORE) {
            Profiling.getClock("CloseSelectedLoopTask", "prepareSolving");
        }

        thX.start();
        thY.start();

        try {
            thX.join();
            thY.join();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // sX and sY are read only after both joins; row i maps back through indexMatrix exactly as
        // in the CUDA path.
        for (int i = 0; i < indexMatrix.getRowDimension(); i++) {
            int realIndex = (int) indexMatrix.get(i, 0);
            double x = sX.get().get(i);
            double y = sY.get().get(i);
            Vertex vertex = getVertices().get(realIndex);
            double z = vertex.position.getZ();
            Point3D correctedPosition = new Point3D(x, y, z);
            vertex.setCorrection(correctedPosition.subtract(vertex.getPosition()));
            vertex.setPosition(correctedPosition);
            vertex.setTypePosition(TypePosition.ADJUSTED);
        }

    }

}
